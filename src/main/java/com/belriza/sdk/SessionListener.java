/*
 * Callbacks that PlayerEngine delivers on the main thread when a session starts, video starts, a
 * session finishes with its duration, or a session fails.
 */
package com.belriza.sdk;

import com.belriza.api.model.AppInfo;
import com.belriza.api.model.CampaignInfo;

public interface SessionListener {
    void onSessionStarted(AppInfo appInfo, CampaignInfo campaignInfo);
    void onVideoStarted();
    void onSessionFinished(long duration);
    void onSessionFailed(int errorCode, String errorMessage);
}
