/*
 * Stand-in for the Tapjoy SDK (com.tapjoy), an ad service that can't be had here. The offer wall
 * always opens and closes (view type 0). A full-screen ad request answers "no ad" unless a test
 * switches hasAd on; the full-screen ad then plays as a video view (type 3) and closes.
 */
package com.tapjoy;

import android.content.Context;

import java.util.Hashtable;

public final class TapjoyConnect {
    /** Whether the network has a full-screen ad to give; a test may switch it on. */
    public static boolean hasAd = false;

    private static final int VIEW_OFFER_WALL = 0;
    private static final int VIEW_VIDEO = 3;
    private static final int NO_FILL = -1;

    private static TapjoyConnect instance;
    private TapjoyViewNotifier viewNotifier;
    private boolean fullScreenAdReady;

    private TapjoyConnect() {
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey, Hashtable<String, Object> flags) {
        instance = new TapjoyConnect();
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }

    public void setUserID(String id) {
    }

    public void setTapjoyViewNotifier(TapjoyViewNotifier notifier) {
        viewNotifier = notifier;
    }

    public void showOffersWithCurrencyID(String currencyId, boolean enableCurrencySelector) {
        showView(VIEW_OFFER_WALL);
    }

    public void getFullScreenAdWithCurrencyID(String currencyId, TapjoyFullScreenAdNotifier notifier) {
        fullScreenAdReady = hasAd;
        if (fullScreenAdReady) {
            notifier.getFullScreenAdResponse();
        } else {
            notifier.getFullScreenAdResponseFailed(NO_FILL);
        }
    }

    public void showFullScreenAd() {
        if (fullScreenAdReady) {
            fullScreenAdReady = false;
            showView(VIEW_VIDEO);
        }
    }

    private void showView(int viewType) {
        if (viewNotifier != null) {
            viewNotifier.viewWillOpen(viewType);
            viewNotifier.viewDidOpen(viewType);
            viewNotifier.viewWillClose(viewType);
            viewNotifier.viewDidClose(viewType);
        }
    }
}
