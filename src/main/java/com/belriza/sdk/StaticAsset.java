package com.belriza.sdk;

import com.belriza.api.ApiClient;

/**
 * Images the SDK downloads from the API server at initialization and keeps in its asset cache.
 */
public enum StaticAsset {
    /**
     * These keys start with "static_", while app icon keys start with "app_".
     */
    INTERSTITIAL_CLOSE_BUTTON("static_interstitial_close", "/assets/interstitial_close.png"),
    SESSION_CLOSE_BUTTON("static_session_close", "/assets/session_close.png");

    private final String mAssetKey;
    private final String mPath;

    StaticAsset(String assetKey, String path) {
        mAssetKey = assetKey;
        mPath = path;
    }

    public String getAssetKey() {
        return mAssetKey;
    }

    /**
     * The asset's URL on the API server the SDK talks to.
     */
    public String getRemoteURL() {
        // The URL is built on each call from VoxelSDK.apiClient, so that client must be set first.
        // The port is always included, even 80 or 443.
        ApiClient client = VoxelSDK.apiClient;
        return (client.isUseSSL() ? "https" : "http") + "://" + client.getHost() + ":" + client.getPort() + mPath;
    }
}
