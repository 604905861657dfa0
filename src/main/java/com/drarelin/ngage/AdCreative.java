/*
 * Holds one ad creative's size, timing, offsets, links, texts and reward values as package-private
 * fields with no methods.
 */
package com.drarelin.ngage;

public final class AdCreative {
    int width;
    int height;
    int duration;
    int flags;
    int delay;
    String creativeId;
    String url;
    String label;
    String clickUrl;
    int offsetX;
    int offsetY;
    String title;
    String iconUrl;
    String usdAmount;
    String unit;
    int rewardId;
    int supersetId;
    int tierId;
    int claimable;
    int claimed;
    int amount;
    int hasIcon;
}
