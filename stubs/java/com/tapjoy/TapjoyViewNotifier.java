/*
 * Stand-in for the Tapjoy SDK (com.tapjoy), an ad service that can't be had here. The offer wall
 * always opens and closes (view type 0). A full-screen ad request answers "no ad" unless a test
 * switches hasAd on; the full-screen ad then plays as a video view (type 3) and closes.
 */
package com.tapjoy;

public interface TapjoyViewNotifier {
    void viewWillOpen(int viewType);

    void viewDidOpen(int viewType);

    void viewWillClose(int viewType);

    void viewDidClose(int viewType);
}
