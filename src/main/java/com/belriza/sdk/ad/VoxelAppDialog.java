/*
 * Declares a dialog contract that shows an ad and reports its lifecycle to a listener registered
 * through setAdListener, with settings passed through setAppConfig and display started by show.
 * Each callback carries the campaign info. The session-end and postroll callbacks also carry a
 * FinishReason and a duration in seconds. BasicAdListener supplies empty callbacks, so a subclass
 * overrides only the events it needs.
 */
package com.belriza.sdk.ad;

import com.belriza.sdk.VoxelAppConfig;

@SuppressWarnings("unused")
public interface VoxelAppDialog {
    public interface AdListener {
        public void onAdDisplayed(CampaignBasicInfo campaignBasicInfo);

        public void onAdClosed(CampaignBasicInfo campaignBasicInfo);

        public void onDisplayFailed(CampaignBasicInfo campaignBasicInfo);

        public void onPostrollDisplayed(CampaignBasicInfo campaignBasicInfo, FinishReason finishReason, long postrollWaitTimeSeconds);

        /**
         * This is the only callback that returns a value, and BasicAdListener leaves it abstract,
         * so every subclass must implement it.
         */
        public boolean onInstallRequested(CampaignBasicInfo campaignBasicInfo);

        public void onSessionStarted(CampaignBasicInfo campaignBasicInfo);

        public void onSessionFinished(CampaignBasicInfo campaignBasicInfo, FinishReason finishReason, long exposureTimeSeconds);

        public void onTimerElapsed(CampaignBasicInfo campaignBasicInfo, long secondsRemaining, long exposureTimerLength);
    }

    /**
     * Passed to onPostrollDisplayed and onSessionFinished to say why the ad ended.
     */
    enum FinishReason {
        TIMER_FINISHED,
        INSTALL_REQUESTED,
        SECOND_CHANCE,
        USER_CLOSED,
        FAILED,
        OTHER
    }
    void setAdListener(AdListener adListener);

    abstract class BasicAdListener implements AdListener {

        @Override
        public void onAdDisplayed(CampaignBasicInfo campaignBasicInfo) {

        }

        @Override
        public void onDisplayFailed(CampaignBasicInfo campaignBasicInfo) {

        }

        @Override
        public void onAdClosed(CampaignBasicInfo campaignBasicInfo) {

        }

        @Override
        public void onPostrollDisplayed(CampaignBasicInfo campaignBasicInfo, FinishReason
                finishReason, long postrollWaitTimeSeconds) {

        }

        @Override
        public void onSessionStarted(CampaignBasicInfo campaignBasicInfo) {

        }

        @Override
        public void onSessionFinished(CampaignBasicInfo campaignBasicInfo, FinishReason
                finishReason, long exposureTimeSeconds) {

        }

        @Override
        public void onTimerElapsed(CampaignBasicInfo campaignBasicInfo, long secondsRemaining, long exposureTimerLength) {

        }
    }

    public void show();

    public void setAppConfig(VoxelAppConfig config);
}
