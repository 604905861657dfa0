package com.drarelin.ngage;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Manages nGage popup.
 */
public final class AdManager {
	
	/**
	 * Main NGage reference.
	 */
	nGage host;

	/**
	 * Root view group.
	 */
	ViewGroup parent;
	
    /**
     * Popup layout params.
     */
    RelativeLayout.LayoutParams layoutParams;
	
	/**
	 * Container for helper layout.
	 */
	RelativeLayout layout;

	/**
	 * Popup view.
	 */    
    PopupView popup;
    
    /**
     * Display width in pixels.
     */
    int displayWidth;
    
    /**
     * Display height in pixels.
     */    
    int displayHeight;
    
    /**
     * Checked before adding popup to view.
     */    
    boolean allowCall;
    
    /**
     * 
     * @param host Main NGage reference.
     */
    public AdManager(nGage host) {
    	// Only queues initialisation. parent and layout stay null until PopupInitializer runs on
    	// the UI thread.
    	this.host = host;
        host.currentActivity.runOnUiThread(new PopupInitializer(this));
    }

    /**
     * Hides action popup.
     */
    final void hidePopup() {
    	// Hide and show are both queued on the UI thread, so they run in call order.
    	host.currentActivity.runOnUiThread(new PopupRemover(this));
    }

    /**
     * Creates and shows action popup.
     * @param actionName Title shown in the popup.
     * @param iconUrl Url of the popup icon.
     * @param position Position, 1 for top, 2 for bottom.
     */
    final void showPopup(final String actionName, final String iconUrl, final int position) {
    	nGage.log("showPopup actionName=" + actionName);
    	// Does nothing while a popup is already shown, or before initialisation, because allowCall
    	// is false then.
    	host.currentActivity.runOnUiThread(new PopupShower(this, actionName, iconUrl, position));
    }
}
