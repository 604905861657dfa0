/*
 * Background job that refetches achievements, refreshes the engagement view's arrow, then posts a
 * redraw to the UI thread.
 */
package com.drarelin.ngage;

class AchievementsRefreshTask implements Runnable {
	final nGageActivity activity;
	
	AchievementsRefreshTask(nGageActivity activity) {
		this.activity = activity;
	}
	
	public void run() {
		activity.engine.api.fetchAchievements();
		activity.engine.engagementView.refreshArrow();
		activity.engine.currentActivity.runOnUiThread(new EngagementRedrawTask(this));
	}
}
