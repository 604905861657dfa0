package com.tellenix.eldorado;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellenix.eldorado.sku2.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebviewDialog extends Dialog implements View.OnTouchListener {
    private static final Logger logger = LoggerFactory.getLogger(WebviewDialog.class);

    WebviewDialogDelegate   m_Delegate = null;
    /**
     * Not used here except to be passed back unchanged with every delegate call.
     */
    int                     m_CallbackId = 0;
    String                  m_URL = "";

    public WebviewDialog(Context context, int theme, WebviewDialogDelegate delegate, int callbackID, String URL) {
        super(context, theme);
        m_Delegate = delegate;
        m_CallbackId = callbackID;
        m_URL = URL;
        // An eldorado:// result is handed back on the owner activity's UI thread.
        if (context instanceof Activity)
            setOwnerActivity((Activity) context);

        // Set here because onTouch uses it for every touch on the WebView.
        gestureDetector = new GestureDetector(context, new GestureListener());
    }

    /**
     * Does not reload the current page; the new URL loads at the next onStart.
     */
    public void setNewUrlAndCallback(String URL, int callbackId) {
        m_URL = URL;
        m_CallbackId = callbackId;
    }

    /**
     * URLs with this prefix are treated as commands for the delegate and are never loaded.
     */
    private static final String kCommandProtocol = "eldorado://";

    public interface WebviewDialogDelegate {
        void WebviewDialogDelegate_onFinish(WebviewDialog dlg, String URL, int callbackId, String result);
        void WebviewDialogDelegate_onError (WebviewDialog dlg, String URL, int callbackId, String error);
    }

    private WebKitInterface m_WebKitInterface = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webviewdialog);
        setupWebView();

        logger.debug("webview view created");
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void setupWebView() {
        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Transparent background, set again in onStart and onPageFinished.
        webView.setBackgroundColor(0x00000000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setOnTouchListener(this);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                logger.debug("webview jscript JS Alert: {}", message);
                // Cancels the alert without showing it; returning true tells the WebView the alert
                // was handled.
                result.cancel();
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                String message = cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId();
                if (cm.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    logger.error("webview jscript: {}", message);
                } else {
                    logger.debug("webview jscript: {}", message);
                }

                // Returning true marks the message as handled, so it is only logged here.
                return true;
            }
        });

        m_WebKitInterface = new WebKitInterface();
        // JavaScript reaches WebKitInterface as window.external, and only its @JavascriptInterface
        // methods can be called.
        webView.addJavascriptInterface(m_WebKitInterface, "external");

        EldoradoWebViewClient client = new EldoradoWebViewClient();
        webView.setWebViewClient(client);
    }

    @Override
    protected void onStart() {
        WebView webView = (WebView) findViewById(R.id.webView);
        logger.info("webview jscript: webView.loadUrl={}", m_URL);
        webView.loadUrl(m_URL);
        webView.setBackgroundColor(0x00000000);
    }

    private class WebKitInterface {
        @JavascriptInterface
        public void consoleLog(String inStr) {
            logger.debug("webview JS Log: {}", inStr);
        }
    }

    @Override
    public void onBackPressed()  {
        // A back press counts as an error with an empty message.
        handleError("");
    }

    public void handleError(String err) {
        if (m_Delegate != null) {
            m_Delegate.WebviewDialogDelegate_onError(this, m_URL, m_CallbackId, err);
        }
    }

    private class EldoradoWebViewClient extends WebViewClient {
        /**
         * Stays true from a page start until onPageFinished or shouldOverrideUrlLoading clears it.
         * It is volatile because the timer thread reads it.
         */
        volatile boolean timeout = true;
        // Counts page starts, so only the newest page's timer can report a timeout.
        volatile int pageStarts;

        @Override
        public void onPageStarted(final WebView view, String url, Bitmap favicon) {
            logger.info("webview onPageStarted url: {}", url);

            timeout = true;
            // For example, page A starts as 1 and page B as 2 within 5 seconds; A's timer then
            // sees 1 != 2 and stays silent.
            final int page = ++pageStarts;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (timeout && page == pageStarts) {
                        // timeout, release dialog on the UI thread
                        view.post(new Runnable() {
                            @Override
                            public void run() {
                                handleError("timeout");
                            }
                        });
                    }
                }
            }).start();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            logger.info("webview onPageFinished url={}", url);
            // Clearing it stops the pending timer from reporting a timeout.
            timeout = false;
            view.setBackgroundColor(0x00000000);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                view.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }
        }

        private void handleError(String err) {
            logger.error("webview jscript handleError: {}", err);

            if (m_Delegate != null) {
                m_Delegate.WebviewDialogDelegate_onError(WebviewDialog.this, m_URL, m_CallbackId, err);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // The code and description are joined into one error string.
            handleError("errorCode=" + errorCode + ", description=" + description);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handleError("onReceivedSslError error=" + error);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // This clears the timer for commands and redirects alike; a redirect's load starts a
            // new timer in onPageStarted.
            timeout = false;
            if (url.startsWith(kCommandProtocol)) {
                String command = url.substring(kCommandProtocol.length());
                // getOwnerActivity is set in the constructor only when the context is an Activity;
                // otherwise it is null here.
                getOwnerActivity().runOnUiThread(new IGRunnable(command, null, null) {
                    @Override
                    public void run() {
                        closeWithResult(arg1);
                    }
                });
            } else {
                // Loads the URL in this WebView; returning true stops the WebView from also
                // handling it.
                view.loadUrl(url);
            }
            return true;
        }
    }

    private void closeWithResult(String result) {
        if (m_Delegate != null) {
            m_Delegate.WebviewDialogDelegate_onFinish(this, m_URL, m_CallbackId, result);
        }
    }

    GestureDetector gestureDetector;

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // When the detector reports a gesture as handled, as onDoubleTap does, returning true
        // keeps the event from the WebView.
        return gestureDetector.onTouchEvent(event);
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDoubleTap(MotionEvent e)
        {
            return true;
        }
    }
}
