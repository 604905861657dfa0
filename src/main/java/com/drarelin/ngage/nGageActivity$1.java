package com.drarelin.ngage;

class nGageActivity$1 implements Runnable {
	final nGageActivity activity;
	
	nGageActivity$1(nGageActivity activity) {
		this.activity = activity;
	}
	
	public void run() {
		activity.engine.api.fetchAchievements();
		activity.engine.engagementView.refreshArrow();
		activity.engine.currentActivity.runOnUiThread(new nGageActivity$1$1(this));
	}
}
