package com.torsanex;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

class WebViewDialogBox
{
    /**
     * Gets the wrapper of the webviewer
     **/
    WebViewWrapper getWebViewWrapper()
    {
        return webview;
    }

    private WebViewWrapper webview;

    /**
     * The type of dialog to show
     **/
    public String dialogType;

    /**
     * The extra options for the dialog
     **/
    public Map<String, String> dialogOptions;

    /**
     * The api token for the dialog
     **/
    public String dialogToken;

    /**
     * The callback to inform once the dialog is closed or is receiving messages
     **/
    public Callback<Map<String, String>> dialogCallback;

    /**
     * Notify the webview of the current dialog that the activity is being created
     * @param activity The activity that is being created
     **/
    static void onCreate(final Activity activity)
    {
        // The call is posted to the decor view so the wrapper's onCreate runs on the UI thread
        // after the activity's current work has finished.
        if(currentDialog != null)
        {
            activity.getWindow().getDecorView().post(new Runnable()
            {
                public void run()
                {
                    currentDialog.getWebViewWrapper().onCreate(activity);
                }
            });
        }
    }

    /**
     * Notify the webview of the current dialog that the activity is being destroyed
     * @param activity The activity that is being destroyed
     **/
    static void onDestroy(Activity activity)
    {
        if(currentDialog != null)
            currentDialog.getWebViewWrapper().onDestroy(activity);
    }

    /**
     * Display a dialog
     * @param activity The activity to which the webview is attached
     * @param dialogType The type of dialog that will be shown
     * @param options The options for the dialog that's being shown
     * @param apiToken The api token to associate this dialog->callback with
     * @param callback The callback with which to inform about the dialog
     **/
    static void show(Activity activity, String dialogType, Map<String, String> options, String apiToken, Callback<Map<String, String>> callback)
    {
        if(activity == null)
        {
            if(callback != null)
                callback.onError(new TorsaNexError(ErrorCode.InvalidArgument, "Displaying dialogs requires a valid Activity to be passed in"));
            return;
        }

        if(options == null)
            options = new HashMap<String, String>();

        // Only one dialog exists at a time. The previous web view is cleaned up before it is
        // replaced.
        if(currentDialog != null) currentDialog.getWebViewWrapper().cleanup();

        currentDialog = new WebViewDialogBox(activity, dialogType, options, apiToken, callback);
    }

    /**
     * Create a dialog with the specified options
     * @param activity The activity to which the webview is attached
     * @param dialogType The type of dialog that will be shown
     * @param options The options for the dialog that's being shown
     * @param apiToken The api token to associate this dialog->callback with
     * @param callback The callback with which to inform about the dialog
     **/
    private WebViewDialogBox(final Activity activity, String dialogType, Map<String, String> options, String apiToken, final Callback<Map<String, String>> callback)
    {
        if(activity == null && callback != null)
            callback.onError(new TorsaNexError(ErrorCode.InvalidArgument, "Displaying dialogs requires a valid Activity to be passed in"));

        this.dialogType = dialogType;
        this.dialogOptions = options;
        this.dialogToken = apiToken;
        this.dialogCallback = callback;

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // This subtracts a 5pt margin on each side, plus a further 1pt on each side vertically.
        // For example, with 1080x1920 px at 144 dpi, 5*144/72*2 = 20 and 1*144/72*2 = 4, giving a
        // width of 1060 and a height of 1896. The int cast truncates.
        String width = "" + (int)(metrics.widthPixels - 5f * metrics.xdpi / 72f * 2f), height = "" + (int)(metrics.heightPixels - 5f * metrics.ydpi / 72f * 2f - 1f * metrics.ydpi / 72f * 2f);

        boolean first = true;

        String url = "https://torsanex.yahoo.com/dialog/" + dialogType;

        Map<String, String> params = new HashMap<String, String>();
        params.put("communicationMethod", "uwebviewandroidjsbridge");
        // Each dialog gets a new 32-character channel id, because the hyphens are removed from the
        // UUID.
        params.put("communicationChannel", UUID.randomUUID().toString().replace("-", ""));
        params.put("apiToken", apiToken);
        params.put("host", "android");
        params.put("layout", "mobile");
        params.put("width", width);
        params.put("height", height);
        params.put("dpi", "" + metrics.density);
        params.put("arguments", StringForm.encodeStringDictionary(options));
        params.put("supports", "torsanex.extension.supports");
        // The current time in milliseconds makes each request URL different from the one before.
        params.put("ncache", "" + new Date().getTime());

        // HashMap order is unspecified, so the parameter order varies. The first flag puts "?"
        // before the first parameter and "&" before the rest.
        for (Map.Entry<String, String> kv : params.entrySet()) {
            try
            {
                String encodedValue = kv.getValue();

                // A null value, such as a null apiToken, is sent as an empty parameter.
                if(encodedValue == null)
                    encodedValue = "";

                url += (first ? "?" : "&") + kv.getKey() + "=" + URLEncoder.encode(encodedValue, "UTF-8");
            } catch(UnsupportedEncodingException uee) {}

            first = false;
        }

        webview  = new WebViewWrapper(
            activity,
            new WebViewWrapper.IWebViewCallback()
            {
                /**
                 * Tells the browser to go back in its history.
                 **/
                public boolean onBack(WebView webView)
                {
                    webView.goBack();
                    return true;
                }

                /**
                 * Closes the dialog and reports it as closed to the callback
                 **/
                public boolean onClose()
                {
                    // This must run before currentDialog is cleared, because onDestroy acts on
                    // currentDialog.
                    WebViewDialogBox.onDestroy(activity);
                    currentDialog = null;
                    // A user close is reported through onError with the DialogClosed code, not
                    // through onSuccess.
                    dialogCallback.onError(new TorsaNexError(ErrorCode.DialogClosed, "Dialog closed."));
                    return true;
                }

                /**
                 * Closes the dialog and reports to the callback that it was
                 * closed before it was fully loaded or shown
                 **/
                public boolean onCancel()
                {
                    WebViewDialogBox.onDestroy(activity);
                    currentDialog = null;
                    dialogCallback.onError(new TorsaNexError(ErrorCode.DialogClosed, "Dialog closed before it was fully loaded or shown"));
                    return true;
                }
            },
            new Callback<Map<String, String>>()
            {
                public void onSuccess(Map<String, String> vars)
                {
                    // The web view is cleaned up and the slot is cleared before the callback runs.
                    // A callback that opens a new dialog therefore does not have its dialog
                    // cleared afterward.
                    webview.cleanup();
                    currentDialog = null;
                    callback.onSuccess(vars);
                }

                public void onError(TorsaNexError error)
                {
                    webview.cleanup();
                    currentDialog = null;
                    callback.onError(error);
                }
            });

        webview.navigate(url);
    }

    // Dialog that's currently attached to the activity
    private static WebViewDialogBox currentDialog = null;
}
