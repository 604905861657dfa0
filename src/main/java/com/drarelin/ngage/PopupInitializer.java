/*
 * Runs on the UI thread when an AdManager is created: it stores the window's root view and a new
 * container layout, then lets popups be shown.
 */
package com.drarelin.ngage;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * Sets up the root view and the popup container.
 */
final class PopupInitializer implements Runnable {
    final AdManager owner;
    
    PopupInitializer(final AdManager owner) {
        this.owner = owner;
    }
    
	@Override
	public final void run() {
    	owner.parent = (ViewGroup) owner.host.currentActivity.getWindow().getDecorView().getRootView();
    	
    	owner.layout = new RelativeLayout(owner.host.currentActivity);

    	// Until this runs, PopupShower returns without showing anything.
    	owner.allowCall = true;
	}
}
