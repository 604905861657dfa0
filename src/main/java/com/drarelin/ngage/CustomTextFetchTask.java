/*
 * Builds the custom-text URL from the server's base URL and the placement, fetches it through the
 * server client and reads its result object. A prompt field marks an error for the listener.
 * Otherwise the three interstitial URLs are stored on the shared interstitial, and a show that was
 * waiting for them is posted to the current activity's UI thread.
 */
package com.drarelin.ngage;

import android.net.Uri;

import org.json.JSONObject;

/**
 * Fetches the custom text of one placement and reports the outcome to the interstitial listener; every
 * outcome, including an exception, ends in at most one listener callback.
 */
final class CustomTextFetchTask implements Runnable {
    final EngageApiClient server;
    private final String placement;
    private final String endpoint;

    CustomTextFetchTask(EngageApiClient server, String placement, String endpoint) {
        this.server = server;
        this.placement = placement;
        this.endpoint = endpoint;
    }

    @Override
    public final void run() {
        try {
            // The placement is URI-encoded so slashes or spaces in it stay within one path segment.
            String url = this.server.getBaseUrl() + "/custom_text/" + Uri.encode(this.placement);
            // A missing result object throws JSONException, which the catch below turns into a
            // failure callback.
            JSONObject result = new JSONObject(this.server.fetch(this.endpoint, url)).getJSONObject("result");
            if (result.has("prompt")) {
                if (this.server.nGageApp.interstitialListener != null) {
                    // A prompt containing 406 gets an extra no-inventory note.
                    if (result.getString("prompt").contains("406")) {
                        this.server.nGageApp.interstitialListener.nGageInterstitial(false, "Error:" + result.getString("prompt") + ". No inventory currently available.");
                    } else {
                        this.server.nGageApp.interstitialListener.nGageInterstitial(false, "Error:" + result.getString("prompt"));
                    }
                }
            } else {
                // Each getString throws if its key is absent, so a partial result can leave the
                // earlier URLs set before the failure callback.
                this.server.nGageApp.interstitial.webViewUrl = result.getString("web_view_url");
                this.server.nGageApp.interstitial.tapUrl = result.getString("tap_url");
                this.server.nGageApp.interstitial.googlePlayUrl = result.getString("google_play_url");
                Interstitial interstitial = this.server.nGageApp.interstitial;
                // pendingShow is cleared before posting, so the deferred show is posted only once.
                if (interstitial.pendingShow) {
                    interstitial.pendingShow = false;
                    interstitial.host.currentActivity.runOnUiThread(new InterstitialShowTask(interstitial));
                }
                if (this.server.nGageApp.interstitialListener != null) {
                    this.server.nGageApp.interstitialListener.nGageInterstitial(true, "Interstitial Displayed.");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (this.server.nGageApp.interstitialListener != null) {
                this.server.nGageApp.interstitialListener.nGageInterstitial(false, e.getMessage());
            }
        }
    }
}
