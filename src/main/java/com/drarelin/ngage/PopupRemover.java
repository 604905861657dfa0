package com.drarelin.ngage;

/**
 * Removes the popup from the root view and releases its images.
 */
final class PopupRemover implements Runnable {
    final AdManager owner;
    
    PopupRemover(final AdManager owner) {
        this.owner = owner;
    }
    
	@Override
	public final void run() {
			owner.layout.setClickable(false);
			owner.layout.removeAllViews();
			owner.parent.removeView(owner.layout);
			// popup is null if a hide runs before any show. Images are recycled only when one
			// exists.
			if (owner.popup != null) {
				PopupView p = owner.popup;
				p.rewardButton.recycle();
				p.playButton.recycle();
			}
			
		owner.allowCall = true;
		nGage.log("removeView");
	}
}
