/*
 * Runs on the UI thread to show one popup. It returns at once unless allowCall is set, and clears
 * the flag so later requests are dropped until PopupRemover sets it again. It then sizes the popup
 * from the display's shorter side and adds it, inside the AdManager container, to the root view.
 */
package com.drarelin.ngage;

import android.graphics.Point;
import android.view.Display;
import android.widget.RelativeLayout;

/**
 * Creates the popup view and adds it to the root view.
 */
final class PopupShower implements Runnable {
	final AdManager owner;
	private final String actionName;
	private final String iconUrl;
	private final int position;
	
	PopupShower(final AdManager owner, final String actionName, final String iconUrl, final int position) {
	    this.owner = owner;
	    this.actionName = actionName;
	    this.iconUrl = iconUrl;
	    this.position = position;
	}
	
	@Override
	public final void run() {
		nGage.log("allowCall=" + owner.allowCall);
		if (!owner.allowCall) {
			return;
		}
		
		owner.allowCall = false;
		final Display display = owner.host.currentActivity.getWindowManager().getDefaultDisplay();
		      
		Point displaySize = new Point();
		// Display.getSize is missing on older Android versions, so the deprecated width and height
		// getters are the fallback.
		try{
		    display.getSize(displaySize);
		    owner.displayWidth = displaySize.x;
		    owner.displayHeight = displaySize.y;
		    } catch (NoSuchMethodError e){ 
		    owner.displayWidth = display.getWidth();
		    owner.displayHeight = display.getHeight();
		}
	
		// The popup is as wide as the display's shorter side and a ninth of that high; a 1920 by
		// 1080 display gives 1080 by 120.
		final int height = (owner.displayWidth > owner.displayHeight? owner.displayHeight: owner.displayWidth) / 9;
		owner.popup = new PopupView(owner, owner.host.currentActivity, actionName, iconUrl, (owner.displayWidth > owner.displayHeight? owner.displayHeight: owner.displayWidth), position);
		owner.popup.setBackgroundColor(0);
		owner.layoutParams = new RelativeLayout.LayoutParams(owner.displayWidth > owner.displayHeight? owner.displayHeight: owner.displayWidth, height);
		   
		// Centers horizontally: (1920 - 1080) / 2 = 420 on that display.
		owner.layoutParams.leftMargin = (owner.displayWidth - (owner.displayWidth > owner.displayHeight? owner.displayHeight: owner.displayWidth)) / 2;
		if (position == 1) {
			owner.layoutParams.topMargin = 0;
		}
		else if (position == 2) {
			// Bottom puts the top edge at 1080 - 120 = 960; other position values leave topMargin
			// unset here, and PopupView overwrites it when first sized.
			owner.layoutParams.topMargin = owner.displayHeight - height;
		}
		        
		nGage.log("showPopup   width=" + owner.displayWidth + " height=" + owner.displayHeight);

		owner.popup.setLayoutParams(owner.layoutParams);

		owner.layout.addView(owner.popup);
		
		owner.parent.addView(owner.layout);
	}
}
