/*
 * Stand-in for the Supersonic SDK (com.supersonicads.sdk), an ad service that can't be had here. Loads answer "no ad"
 * through the listener given, unless a test switches hasAd on; a show then reports the ad
 * displayed and closed, with its reward credited.
 */
package com.supersonicads.sdk;

import android.content.Context;

import com.supersonicads.sdk.data.AdUnitsReady;
import com.supersonicads.sdk.listeners.OnOfferWallListener;
import com.supersonicads.sdk.listeners.OnRewardedVideoListener;

import java.util.Map;

public final class SSAPublisher {
    /** Whether the network has videos and offers to give; a test may switch it on. */
    public static boolean hasAd = false;

    private OnRewardedVideoListener videoListener;

    SSAPublisher() {
    }

    public void initRewardedVideo(String appKey, String userId, Map<String, String> extraParameters, OnRewardedVideoListener listener) {
        videoListener = listener;
        if (hasAd) {
            listener.onRVInitSuccess(new AdUnitsReady("1"));
        } else {
            listener.onRVInitFail("No videos available");
        }
    }

    public void showRewardedVideo() {
        if (hasAd) {
            videoListener.onRVAdCredited(1);
            videoListener.onRVAdClosed();
        } else {
            videoListener.onRVNoMoreOffers();
        }
    }

    /**
     * Shows the offer wall; without a listener nothing can be reported.
     */
    public void showOfferWall(String appKey, String userId, Map<String, String> extraParameters, OnOfferWallListener listener) {
        if (listener == null) {
            return;
        }
        if (hasAd) {
            listener.onOWShowSuccess();
            listener.onOWAdCredited(1, 1, true);
            listener.onOWAdClosed();
        } else {
            listener.onOWShowFail("No offers available");
        }
    }

    public void release(Context context) {
    }
}
