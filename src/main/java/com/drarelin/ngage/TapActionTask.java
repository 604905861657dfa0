/*
 * Reports a tap on an offered action to the "tap" endpoint on a worker thread. The ids it carries
 * follow the device params as path segments in a fixed order: advertiser app and campaign, then
 * achievement set action, action type, action id and appExists. The reply is parsed only to
 * confirm it has a "result" object, and no client state changes.
 */
package com.drarelin.ngage;

import org.json.JSONObject;

final class TapActionTask implements Runnable
{
  private final int advertiserAppId;
  private final int campaignId;
  final EngageApiClient apiClient;
  private final int achievementSetActionId;
  private final int actionTypeId;
  private final int actionId;
  /**
   * An int flag sent in the URL as it is.
   */
  private final int appExists;
  
  TapActionTask(final EngageApiClient apiClient, final int advertiserAppId, final int campaignId, final int achievementSetActionId, final int actionTypeId, final int actionId, final int appExists) {
      this.apiClient = apiClient;
      this.advertiserAppId = advertiserAppId;
      this.campaignId = campaignId;
      this.achievementSetActionId = achievementSetActionId;
      this.actionTypeId = actionTypeId;
      this.actionId = actionId;
      this.appExists = appExists;
  }
  
  @Override
  public final void run() {
      final String params = this.apiClient.buildDeviceParams() + "/advertiser_app_id/" + this.advertiserAppId + "/campaign_id/" + this.campaignId;
      final String tapParams = params + "/achievement_set_action_id/" + this.achievementSetActionId + "/action_type_id/" + this.actionTypeId + "/id/" + this.actionId + "/app_exists/" + this.appExists;
      try {
    	  // The result is discarded; a reply that cannot be parsed is only printed.
    	  new JSONObject(this.apiClient.sendRequest("tap", tapParams)).getJSONObject("result");
      }
      catch (Exception ex) {
          ex.printStackTrace();
      }
  }
}
