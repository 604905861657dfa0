/*
 * Opens an ad click target from an Activity while a progress dialog covers the wait. The caller
 * runs execute with a URL. onPreExecute shows a dialog on the UI thread. doInBackground passes the
 * first URL to postData, which follows HTTP redirects and stores the final address in adUrl.
 * onPostExecute reads adUrl back on the UI thread, opens it with an ACTION_VIEW intent, dismisses
 * the dialog and finishes the activity, so the activity closes once the link is handed off.
 */
package com.tordetec.appsponsorsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

/**
 * Each instance is an AsyncTask, so it can be executed only once; a new click needs a new task.
 */
public class AdClickAsyncTask extends AsyncTask<String, Integer, String> {
	Activity   activity;
	private	 ProgressDialog 	adProgress;	
	private	 String adUrl;
	
	
	public AdClickAsyncTask(Activity activity){
		this.activity = activity;		
	}
	
	@Override 
    protected void onPreExecute() {
		
		// Theme 0 uses the context's default dialog theme; the dialog is not cancelable, so the
		// user cannot back out while redirects resolve.
		adProgress = new ProgressDialog(activity, 0);
		adProgress.setTitle("");
		adProgress.setCancelable(false);
		adProgress.setMessage("Loading...");
		adProgress.show();
	   	
    }
  
    @Override
    protected String doInBackground(String... urls) {
    		
    		// Only the first URL is used, and any further arguments are ignored.
    		if(urls.length>0) postData(urls[0]);
    		
    		return null;
    }
  
    @Override
    protected void onProgressUpdate(Integer... progress) {
    }
  
    @Override
    protected void onPostExecute(String result) {
    	super.onPostExecute(result);    
    	
    	if(adUrl.indexOf("https://play.google.com/store/apps/") > -1) {
    		adUrl = adUrl.replace("https://play.google.com/store/apps/", "market://");   		
    	}
    	
		Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));			
		
		browser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			activity.startActivity(browser);
		} catch (ActivityNotFoundException e) {
			// No app on the device opens the link, e.g. a market:// link without a store.
		}

	   	try {
			if (adProgress != null)	adProgress.dismiss();		 	
	   	} catch (Exception e) {
			//ignore failed dialog dismiss
	   	}
	   	
    	activity.finish();
    }
    
    public void postData(String url) {
    
        adUrl = url;    
        if(adUrl.indexOf("market://") != 0) {
    
	    	// try to grab the final URL after all redirects..
	        HttpClient http = new DefaultHttpClient();
	        		
			HttpGet httpget = new HttpGet(adUrl);
			
			try {
				
				HttpContext localContext = new BasicHttpContext();  
				// DefaultHttpClient follows redirects for GET, and the local context records the
				// last request and target host it reached.
				HttpResponse response = http.execute(httpget, localContext);
				
				// A non-200 status is turned into an IOException, which the catches below log, so
				// adUrl keeps the original URL.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new IOException(response.getStatusLine().toString());
				}
				
				HttpUriRequest currentReq = (HttpUriRequest) localContext.getAttribute(ExecutionContext.HTTP_REQUEST);
				HttpHost currentHost = (HttpHost)  localContext.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
				
				adUrl = (currentReq.getURI().isAbsolute()) ? currentReq.getURI().toString() : (currentHost.toURI() + currentReq.getURI());

			} catch (ClientProtocolException e) {
			    	e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
			    	e.printStackTrace();
			}  
        }
		
	}



}
