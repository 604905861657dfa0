package com.belriza.api.model;

import com.belriza.util.JSONWrapper;

/**
 * The icon of a campaign's app; its image is cached under a file-safe asset key.
 */
public class AppIcon {
    private String url;
    private String assetKey;

    public AppIcon(String bundleId, JSONWrapper data) {
        url = data.getString("url");
        // Any character other than a letter, digit, dot, underscore or hyphen becomes an
        // underscore, so "com.a b" gives "app_com.a_b_icon" and a null id gives "app_null_icon".
        assetKey = "app_" + String.valueOf(bundleId).replaceAll("[^A-Za-z0-9._-]", "_") + "_icon";
    }

    public String getURL() {
        return url;
    }

    public String getAssetKey() {
        return assetKey;
    }
}
