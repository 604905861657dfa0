package com.drarelin.ngage;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * nGage interstitial.
 */
public final class Interstitial {
	
	/**
	 * Main NGage reference.
	 */
    nGage host;
    
    /**
     * Layout params.
     */
    RelativeLayout.LayoutParams layoutParams;

    View dimView;
    
    /**
     * Width of screen.
     */
    int screenWidth;
    
    /**
     * Height of screen.
     */
    int screenHeight;
    
    /**
     * Title.
     */
    String title;
    
    /**
     * Path appended to the api base url when reporting a tap.
     */
    String tapUrl;
    
    /**
     * Url opened on tap.
     */
    String googlePlayUrl;
    
    /**
     * Path appended to the api base url for the page shown in the webview.
     */
    String webViewUrl;
    
    /**
     * Flag indicating if adview was closed.
     */
    boolean ready;
    
    /**
     * Set when a show is requested; the fetched interstitial is shown and the flag cleared.
     */
    boolean pendingShow;
    
    /**
     * Root view group.
     */
    ViewGroup parentView;
    
    /**
     * Container for helper layout.
     */
    RelativeLayout container;
    
    /**
     * Webview adview will be displayed in.
     */
    WebView webView;

    /**
     * Javascript interface exposed to html content.
     */
    public class MyJavaScriptInterface {
        public MyJavaScriptInterface() { }
        
        /**
         * Reports the tap, opens the link url,
         * removes adview.
         */
        @JavascriptInterface
        public void tap() {
        	nGage.log("tap");

        	// The tap report is fire-and-forget. Any failure is only printed, and the link still
        	// opens and the view is still removed.
        	EngageApiClient api = host.api;        	

    		try {
	        	StringBuilder sba = new StringBuilder();
            	HttpClient client = new DefaultHttpClient();
	        	// The report address is the api's base url with this interstitial's path appended.
	        	// The response body is only logged.
	        	String url = api.baseUrl + tapUrl;
				nGage.log(url);
	            HttpGet httpGet = new HttpGet(url);
	            HttpResponse httpResponse = client.execute(httpGet);
	            if (httpResponse.getStatusLine().getStatusCode() == 200) {
	                HttpEntity httpEntity = httpResponse.getEntity();
	                InputStream inputStream = httpEntity.getContent();
	
	                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));	 
	                String line = null;
	                while((line = reader.readLine()) != null){
	                	sba.append(line);
	                }
	                nGage.log(sba.toString());
	            }
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}       	
        	
        	host.openLink(googlePlayUrl);
        	
        	// View removal must run on the UI thread, because JavaScript bridge calls arrive on
        	// another thread.
        	host.currentActivity.runOnUiThread(new Runnable() {
	            public void run() {
	            	container.setClickable(false);
	    			container.removeAllViews();
	    			parentView.removeView(container);
	            	ready = true;
	            }
        	});
        }

        @JavascriptInterface
        public void closeWebView() 
        {
        	nGage.log("closeWebView ");
        	
            host.currentActivity.runOnUiThread(new Runnable() {
                public void run() {
                	container.setClickable(false);
        			container.removeAllViews();
        			parentView.removeView(container);
                	ready = true;
                }
            });
        }
    }

    /**
     * Creates Interstitial view.
     * @param host Main NGage reference.
     */
    public Interstitial(nGage host){
    	this.host = host;
        // Setup runs later on the UI thread, so the view fields are unset when the constructor
        // returns.
        host.currentActivity.runOnUiThread(new InterstitialWebSetup(this));
    }
}
