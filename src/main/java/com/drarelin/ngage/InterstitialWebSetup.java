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
		interstitial.webView = new WebView(interstitial.owner.currentActivity);
		interstitial.webView.setBackgroundColor(Color.TRANSPARENT);
		final Interstitial$MyJavaScriptInterface jsInterface = new Interstitial$MyJavaScriptInterface(interstitial);
		interstitial.webView.addJavascriptInterface(jsInterface, "AndroidFunction");
		interstitial.webView.getSettings().setJavaScriptEnabled(true);
		interstitial.parentView = (ViewGroup) interstitial.owner.currentActivity.getWindow().getDecorView().findViewById(android.R.id.content);
		interstitial.container = new RelativeLayout(interstitial.owner.currentActivity);
		interstitial.ready = true;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	
}
