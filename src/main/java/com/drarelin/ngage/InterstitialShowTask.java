/*
 * UI-thread job that loads the interstitial page into the prepared web view and lays it over the
 * activity's content, centered at 80 percent of the screen size above a translucent dimming view.
 * It uses the webView, container and parentView that InterstitialWebSetup creates, so that setup
 * has to run first.
 */
package com.drarelin.ngage;

import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.widget.RelativeLayout;

final class InterstitialShowTask implements Runnable {
	
	////////////////////////////////////////////////////////////////////////////////
	
	final Interstitial interstitial;
		
	////////////////////////////////////////////////////////////////////////////////

	InterstitialShowTask(Interstitial interstitial) {
		this.interstitial = interstitial;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void run() {
		interstitial.webView.clearView();
		interstitial.webView.loadUrl(interstitial.host.api.baseUrl + interstitial.webViewUrl);
		Display display = interstitial.host.currentActivity.getWindowManager().getDefaultDisplay();
		Point dimensions = new Point();
		try {
			display.getSize(dimensions);
			interstitial.screenWidth = dimensions.x;
			interstitial.screenHeight = dimensions.y;
		} catch (NoSuchMethodError ex) {
			interstitial.screenWidth = display.getWidth();
			interstitial.screenHeight = display.getHeight();
		}
		interstitial.layoutParams = new RelativeLayout.LayoutParams(
			(int) (0.8f * interstitial.screenWidth),
			(int) (0.8f * interstitial.screenHeight)
		);
		// A 10 percent margin on the left and top centers the box; on a 1080 by 1920 screen it is
		// 864 by 1536 at offsets 108 and 192.
		interstitial.layoutParams.leftMargin = (int) (0.1f * interstitial.screenWidth);
		interstitial.layoutParams.topMargin = (int) (0.1f * interstitial.screenHeight);
		interstitial.webView.setLayoutParams(interstitial.layoutParams);
		interstitial.dimView = new View(interstitial.host.currentActivity);
		interstitial.dimView.setBackgroundColor(0x77000000);
		// The dim view goes in first so the web view draws above it; the clickable container takes
		// the taps, and nGage.onBackPressed reads that flag.
		interstitial.container.addView(interstitial.dimView);
		interstitial.container.addView(interstitial.webView);
		interstitial.container.setClickable(true);
		interstitial.parentView.addView(interstitial.container);
	}
	
	////////////////////////////////////////////////////////////////////////////////
	
}
