package com.torsanex;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * A web dialog shown over the activity.
 *
 * Bridge protocol ("uwebviewandroidjsbridge", the communicationMethod the dialog URL names): the
 * page calls {@code uwebviewandroidjsbridge.postMessage(message)} with a StringForm-encoded string
 * array. {@code ["result", <StringForm dictionary>]} ends the dialog with that dictionary as its
 * result; {@code ["close"]} closes it. A message that can't be decoded ends the dialog with a
 * result whose "error" key holds the decoding error. The back key goes back through onBack, or
 * cancels through onCancel while the page has not finished loading.
 *
 * All view work runs on the activity's UI thread.
 */
class WebViewWrapper
{
	static final String BRIDGE_NAME = "uwebviewandroidjsbridge";

	interface IWebViewCallback
	{
		boolean onBack(WebView webView);
		boolean onClose();
		boolean onCancel();
	}

	private final IWebViewCallback ui;
	private final Callback<Map<String, String>> callback;
	private Activity activity;
	private Dialog dialog;
	private WebView webView;
	private boolean loaded;

	WebViewWrapper(final Activity activity, IWebViewCallback ui, Callback<Map<String, String>> callback)
	{
		this.activity = activity;
		this.ui = ui;
		this.callback = callback;
		// The WebView is built on the UI thread; later calls also post there, so they run after it
		// exists.
		activity.runOnUiThread(new Runnable() {
			@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
			public void run() {
				webView = new WebView(activity);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
				webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onPageFinished(WebView view, String url) {
						// From here the back key goes to onBack instead of onCancel.
						loaded = true;
					}
				});
				attach(activity);
			}
		});
	}

	/**
	 * Receives the page's messages, on the WebView's bridge thread.
	 */
	class Bridge
	{
		@JavascriptInterface
		public void postMessage(final String message)
		{
			// Hops to the UI thread so handleMessage and the callbacks it makes run there.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					handleMessage(message);
				}
			});
		}
	}

	private void handleMessage(String message)
	{
		String[] parts;
		try {
			parts = StringForm.decodeStringArray(message);
		} catch (RuntimeException e) {
			Map<String, String> error = new HashMap<String, String>();
			error.put("error", e.toString());
			callback.onSuccess(error);
			return;
		}
		// "result" needs a second part; extra parts and unknown first parts are ignored.
		if (parts.length > 1 && parts[0].equals("result"))
			callback.onSuccess(StringForm.decodeStringDictionary(parts[1]));
		else if (parts.length > 0 && parts[0].equals("close"))
			ui.onClose();
	}

	private void attach(Activity activity)
	{
		this.activity = activity;
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
		dialog.setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface d, int keyCode, KeyEvent event) {
				// Every back event is consumed but only its key-up acts; other keys pass through.
				if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP)
					return keyCode == KeyEvent.KEYCODE_BACK;
				return loaded ? ui.onBack(webView) : ui.onCancel();
			}
		});
		dialog.show();
	}

	private void detach()
	{
		if (dialog != null) {
			// The WebView is pulled from its parent too, since a view can have only one parent and
			// attach hands it to a new dialog.
			dialog.dismiss();
			((ViewGroup) webView.getParent()).removeView(webView);
			// A null dialog marks the wrapper as detached; onCreate re-attaches only then.
			dialog = null;
		}
	}

	void navigate(final String url)
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				// Until the new page finishes, the back key cancels.
				loaded = false;
				webView.loadUrl(url);
			}
		});
	}

	/**
	 * Closes the dialog and frees the WebView.
	 */
	void cleanup()
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				detach();
				webView.destroy();
			}
		});
	}

	/**
	 * Shows the dialog again over a re-created activity.
	 */
	void onCreate(final Activity activity)
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (dialog == null)
					attach(activity);
			}
		});
	}

	/**
	 * Takes the dialog off an activity that is going away.
	 */
	void onDestroy(Activity activity)
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				detach();
			}
		});
	}

	static void initCookieManager(Context context)
	{
		CookieManager.getInstance().setAcceptCookie(true);
	}

	/**
	 * The cookies the WebView holds for a domain, by name.
	 */
	static Map<String, String> getCookiesAsMap(String domain)
	{
		Map<String, String> cookies = new HashMap<String, String>();
		String header = CookieManager.getInstance().getCookie("https://" + domain);
		if (header != null) {
			// "a=1; b=x=y" gives {a: 1, b: x=y}: each cookie splits at its first '=', and parts
			// with no name or no '=' are skipped.
			for (String cookie : header.split("; ")) {
				int equals = cookie.indexOf('=');
				if (equals > 0)
					cookies.put(cookie.substring(0, equals).trim(), cookie.substring(equals + 1));
			}
		}
		return cookies;
	}

	/**
	 * Empties every cookie the WebView holds for a domain; an empty cookie counts as absent.
	 */
	static void clearCookies(String domain)
	{
		CookieManager manager = CookieManager.getInstance();
		for (String name : getCookiesAsMap(domain).keySet())
			manager.setCookie("https://" + domain, name + "=");
	}
}
