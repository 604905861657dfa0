package com.belriza.sdk.ad;

/**
 * The campaign details an AdListener receives.
 */
public interface CampaignBasicInfo {
    long getCampaignId();

    int getDuration();

    String getSuccessURL();

    String getBundleId();
}
