/*
 * Claims one reward tier from the server on a worker thread and, on success, marks that reward
 * claimed and shows a confirmation dialog. The task takes the client, the server's reward id and
 * the reward's index in the client's rewards array. run hashes the game id, device id, reward id
 * and a fixed salt with sha1Hex, then sends "claimreward" with the reward id and the hash. Any
 * failure, including an empty or non-JSON reply, is only printed.
 */
package com.drarelin.ngage;

import org.json.JSONObject;

final class ClaimRewardTask implements Runnable
{
  private final int   rewardId;
  /**
   * Position in apiClient.rewards to update; it is separate from rewardId, which is the id sent to
   * the server.
   */
  private final int   rewardIndex;
  final EngageApiClient apiClient;
  
  ClaimRewardTask(final EngageApiClient apiClient, final int rewardId, final int rewardIndex) {
      this.apiClient = apiClient;
      this.rewardId = rewardId;
      this.rewardIndex = rewardIndex;
  }
  
  @Override
  public final void run() {
      try {
          // The hash covers the game id, device id, reward id and salt joined in that order, so
          // reordering them changes the auth_hash sent.
          final String authHash = EngageApiClient.sha1Hex(this.apiClient.nGageApp.gameId + this.apiClient.nGageApp.deviceId + this.rewardId + "REWARD_HASH_SALT_PLACEHOLDER");
          final String params = this.apiClient.buildDeviceParams() + "/reward_id/" + this.rewardId + "/auth_hash/" + authHash;
          final JSONObject jsonObject = new JSONObject(this.apiClient.sendRequest("claimreward", params)).getJSONObject("result");
          // Only success == 1 changes local state; any other value leaves the reward and the view
          // as they were.
          if (jsonObject.getInt("success") == 1) {
              this.apiClient.rewards[this.rewardIndex].claimed = 1;
              this.apiClient.nGageApp.engagementView.dialogMode = 3;
              // The message is wrapped with the dialog paint before setDialogState(1) is called.
              this.apiClient.nGageApp.engagementView.wrapText(this.apiClient.nGageApp.engagementView.dialogTextPaint, "Claim successful.\n\n Return to the app to receive your reward.");
              this.apiClient.nGageApp.engagementView.setDialogState(1);
          }
      }
      catch (Exception ex) {
          ex.printStackTrace();
      }
  }
}
