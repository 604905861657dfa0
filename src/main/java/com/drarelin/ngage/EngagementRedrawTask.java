/*
 * Redraws the engine's engagement view, reached through the parent refresh task's activity;
 * View.invalidate needs the UI thread, so it runs there.
 */
package com.drarelin.ngage;

class EngagementRedrawTask implements Runnable {
	final AchievementsRefreshTask parent;

	EngagementRedrawTask(AchievementsRefreshTask parent) {
		this.parent = parent;
	}
	
	public void run() {
		parent.activity.engine.engagementView.invalidate();
	}
}
