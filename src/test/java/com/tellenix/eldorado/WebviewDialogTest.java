package com.tellenix.eldorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Loopers.waitFor;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellenix.eldorado.sku2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebviewDialogTest {
    private static final String URL = "https://games.example/offers";
    private eldorado game;

    @Before
    public void startGame() {
        EngineStub.clear();
        game = Robolectric.buildActivity(eldorado.class).setup().get();
    }

    private WebView open(WebviewDialog dialog) {
        dialog.show();
        return (WebView) dialog.findViewById(R.id.webView);
    }

    @Test
    public void anEldoradoLinkAnswersTheCallbackWithItsResult() throws Exception {
        WebviewDialog dialog = new WebviewDialog(game, android.R.style.Theme_Dialog, game, 81, URL);
        WebView webView = open(dialog);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        Object bridge = shadowOf(webView).getJavascriptInterface("external");
        assertNotNull(bridge.getClass().getMethod("consoleLog", String.class).getAnnotation(JavascriptInterface.class));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.shouldOverrideUrlLoading(webView, URL + "/page2");
        assertEquals(URL + "/page2", shadowOf(webView).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(webView, "eldorado://{\"chips\":5}");
        assertEquals("{\"chips\":5}", EngineStub.answer(81));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backAnErrorOrATimeoutAnswerTheCallbackWithTheError() throws Exception {
        WebviewDialog back = new WebviewDialog(game, android.R.style.Theme_Dialog, game, 82, URL);
        open(back);
        back.onBackPressed();
        assertEquals("", EngineStub.answer(82));

        WebviewDialog failing = new WebviewDialog(game, android.R.style.Theme_Dialog, game, 83, URL);
        WebView webView = open(failing);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "net::ERR_NAME_NOT_RESOLVED", URL);
        assertEquals("errorCode=-2, description=net::ERR_NAME_NOT_RESOLVED", EngineStub.answer(83));

        WebviewDialog slow = new WebviewDialog(game, android.R.style.Theme_Dialog, game, 84, URL);
        webView = open(slow);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, URL, null);
        assertEquals("timeout", EngineStub.answer(84));
        waitFor("the dialog closed", () -> !slow.isShowing());
    }
}
