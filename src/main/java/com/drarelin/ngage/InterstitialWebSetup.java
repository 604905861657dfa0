/*
 * UI-thread job that builds the interstitial's transparent web view with JavaScript and a bridge
 * object, finds the activity's content view to act as parent, creates the container, and sets
 * ready once all exist.
 */
package com.drarelin.ngage;

import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

final class InterstitialWebSetup implements Runnable {
	
	////////////////////////////////////////////////////////////////////////////////
	
	final Interstitial interstitial;
		
	////////////////////////////////////////////////////////////////////////////////
	
	InterstitialWebSetup(Interstitial interstitial) {
		this.interstitial = interstitial;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void run() {
		interstitial.webView = new WebView(interstitial.host.currentActivity);
		interstitial.webView.setBackgroundColor(Color.TRANSPARENT);
		final Interstitial.MyJavaScriptInterface jsInterface = interstitial.new MyJavaScriptInterface();
		// Page scripts reach the inner interface object under the name AndroidFunction.
		interstitial.webView.addJavascriptInterface(jsInterface, "AndroidFunction");
		interstitial.webView.getSettings().setJavaScriptEnabled(true);
		interstitial.parentView = (ViewGroup) interstitial.host.currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
		interstitial.container = new RelativeLayout(interstitial.host.currentActivity);
		// Set last, so ready turns true only after every field above has been assigned.
		interstitial.ready = true;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	
}
