/*
 * Stand-in for the Supersonic SDK (com.supersonicads.sdk), an ad service that can't be had here. Loads answer "no ad"
 * through the listener given, unless a test switches hasAd on; a show then reports the ad
 * displayed and closed, with its reward credited.
 */
package com.supersonicads.sdk.listeners;

import com.supersonicads.sdk.data.AdUnitsReady;

public interface OnRewardedVideoListener {
    void onRVInitSuccess(AdUnitsReady adUnitsReady);

    void onRVInitFail(String description);

    void onRVNoMoreOffers();

    void onRVAdCredited(int amount);

    void onRVAdClosed();

    void onRVGeneric(String action, String value);
}
