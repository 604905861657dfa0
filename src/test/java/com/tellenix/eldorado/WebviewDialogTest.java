/*
 * Drives the game's web dialog the way the engine does, through eldorado.showWebview with a
 * callback id, and checks every way that dialog answers the callback through EngineStub. Each test
 * starts from a cleared EngineStub and a freshly set-up eldorado activity. The dialog is taken as
 * the latest dialog shown, and its WebView is looked up by id. The tests call the WebViewClient
 * hooks directly to act out navigation, a load error and slow pages, then read the answer recorded
 * for each callback id.
 */
package com.tellenix.eldorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Loopers.waitFor;

import android.app.Dialog;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellenix.eldorado.sku2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebviewDialogTest {
    private static final String URL = "https://games.example/offers";

    @Before
    public void startGame() {
        // Clearing before the activity starts keeps answers recorded by an earlier test from
        // satisfying this test's checks.
        EngineStub.clear();
        Robolectric.buildActivity(eldorado.class).setup();
    }

    /** Shows the URL as the engine does and returns the game's web dialog. */
    private Dialog open(String url, int callbackId) {
        eldorado.showWebview(url, callbackId);
        // Depends on showWebview showing its dialog before it returns; the latest dialog is
        // whichever was shown last, so a test that opens several compares instances.
        return ShadowDialog.getLatestDialog();
    }

    private static WebView webView(Dialog dialog) {
        return (WebView) dialog.findViewById(R.id.webView);
    }

    @Test
    public void anEldoradoLinkAnswersTheCallbackWithItsResult() throws Exception {
        Dialog dialog = open(URL, 81);
        WebView webView = webView(dialog);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        Object bridge = shadowOf(webView).getJavascriptInterface("external");
        // The page can call consoleLog only if the bridge method carries @JavascriptInterface, so
        // the annotation is checked by reflection on the registered object.
        assertNotNull(bridge.getClass().getMethod("consoleLog", String.class).getAnnotation(JavascriptInterface.class));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // An ordinary link stays inside the dialog and is loaded in the same WebView.
        client.shouldOverrideUrlLoading(webView, URL + "/page2");
        assertEquals(URL + "/page2", shadowOf(webView).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(webView, "eldorado://{\"chips\":5}");
        assertEquals("{\"chips\":5}", EngineStub.answer(81));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backAnErrorOrATimeoutAnswerTheCallbackWithTheErrorInTheOneDialog() throws Exception {
        Dialog dialog = open(URL, 82);
        // Back ends the flow with an empty answer.
        dialog.onBackPressed();
        assertEquals("", EngineStub.answer(82));

        // A second request reuses the same Dialog instance and loads the new URL into its WebView.
        assertSame(dialog, open(URL + "/2", 83));
        WebView webView = webView(dialog);
        assertEquals(URL + "/2", shadowOf(webView).getLastLoadedUrl());
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", URL);
        // The answer is built from the error's code and description, so -2 with
        // net::ERR_NAME_NOT_RESOLVED gives "errorCode=-2, description=net::ERR_NAME_NOT_RESOLVED".
        assertEquals("errorCode=-2, description=net::ERR_NAME_NOT_RESOLVED", EngineStub.answer(83));

        Dialog slow = open(URL, 84);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, URL, null);
        // a second page's five seconds run from its own start
        Thread.sleep(2500);
        // The first page started at 0 s and this one at 2.5 s; after the next sleep, at 5.5 s,
        // only the first page's five seconds have passed, so no answer may exist yet, and the
        // timeout is expected from the second page's timer near 7.5 s.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, URL + "/next", null);
        Thread.sleep(3000);
        testutil.Loopers.idleFor(100);
        assertTrue(EngineStub.answers(84).isEmpty());
        assertEquals("timeout", EngineStub.answer(84));
        // The timed-out dialog is polled for rather than checked at once, since its closing is
        // awaited on the looper.
        waitFor("the dialog closed", () -> !slow.isShowing());
    }
}
