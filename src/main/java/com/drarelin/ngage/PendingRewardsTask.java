/*
 * Background job that asks the server for pending rewards, retries while no result has come back,
 * waiting timeoutSeconds between calls, then hands the amount and claim token to the reward
 * listener, as 0 and null when nothing was found.
 */
package com.drarelin.ngage;

import android.util.Log;

import org.json.JSONObject;

class PendingRewardsTask implements Runnable {
	final nGage owner;
	private final int maxAttempts;
	private final int timeoutSeconds;
	
	PendingRewardsTask(nGage owner, int maxAttempts, int timeoutSeconds) {
		this.owner = owner;
		this.maxAttempts = maxAttempts;
		this.timeoutSeconds = timeoutSeconds;
	}
	
	public void run() {
			JSONObject result = null;
			// The first call counts as one attempt; with maxAttempts 3 up to two retries follow,
			// and with 1 none.
			int remainingAttempts = maxAttempts - 1;

			int gotCurrency = 0;
			String gcClaimedToken = null;

			// first check
			try {
				result = owner.api.getPendingRewards();
				if (result != null) {
				    gotCurrency = result.getInt("currency_amount");
				    gcClaimedToken = result.getString("currency_claim_token");
				}
			} catch (Exception ex) {
				owner.api.postExceptionLog(Log.getStackTraceString(ex), String.valueOf(result));
				ex.printStackTrace();
			}

			owner.lastRewardTime = System.currentTimeMillis();
			while (result == null && remainingAttempts>0) {

					try {
						// Each retry comes timeoutSeconds after the previous attempt.
						Thread.sleep(Math.max(0, owner.lastRewardTime + timeoutSeconds * 1000L - System.currentTimeMillis()));
						result = owner.api.getPendingRewards();
						gotCurrency = result.getInt("currency_amount");
						gcClaimedToken = result.getString("currency_claim_token");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					remainingAttempts--;

					owner.lastRewardTime = System.currentTimeMillis();
					Thread.yield();
			}
			owner.rewardListener.nGageReward(gotCurrency, gcClaimedToken);
	}
}
