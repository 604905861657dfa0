/*
 * Background job that waits for login to finish, then, unless the API holds a status message or an
 * interstitial is already showing, records the placement, fetches achievements and opens
 * nGageActivity.
 */
package com.drarelin.ngage;

import android.content.Intent;
import android.util.Log;

class ShowAchievementsTask implements Runnable {
	final nGage owner;
	private final String achievementKey;
	private final int achievementValue;
	
	ShowAchievementsTask(nGage owner, String achievementKey, int achievementValue) {
		this.owner = owner;
		this.achievementKey = achievementKey;
		this.achievementValue = achievementValue;
	}
	
	public void run() {
			if (owner.initialized == false)
				while (owner.initialized == false)
					Thread.yield();

			if (owner.api.statusMessage != null) {
				Log.e(nGage.logTag, owner.api.statusMessage);
				return;
			}
			
			if (owner.showingInterstitial)
				return;
				
			// Guards against a second screen; nGageActivity clears it when no app data has loaded.
			owner.showingInterstitial = true;
			owner.api.placementId = achievementKey;
			owner.api.placementValue = achievementValue;

			owner.api.fetchAchievements();
	
			Intent intent = new Intent(owner.rootActivity, nGageActivity.class);
			owner.rootActivity.startActivity(intent);
	}
}
