/*
 * Sends tracking events as HTTP GET requests whose query string carries the device's Android ID,
 * an optional "_uh_" value and any caller parameters. The request runs in an AsyncTask, its status
 * code is read and then discarded, and failures are silently dropped. The first-install variants
 * send the same event only while a boolean in the "ManageTracker" shared preferences is unset, and
 * set it once the event is queued.
 */
package com.tordetec.appsponsorsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class Tracker {
	private static final boolean INTERNAL_TESTING = true;
	private static String TRACKING_URL = "t.dev02.tracking.example";
	private static final String MNG_TRACKING_URL = "t.tracking.example";
	
	private static final String MNG_TEST_TRACKING_URL = "t.dev02.tracking.example";

	public static void logEvent(final Context context, String event_key) {
		logEvent(context, event_key, null, null);
	}

	public static void logEvent(final Context context, String event_key,
			String uh_value, Hashtable<String, String> parameters) {

		String android_id_value = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		String myUrl = String.format(Locale.US, "https://%s/%s",
				TRACKING_URL,
				event_key);

		// Query order is Android ID first, then "_uh_", then the Hashtable entries in its own
		// iteration order.
		List<NameValuePair> params = new LinkedList<NameValuePair>();
		params.add(new BasicNameValuePair("_uh_android_id", android_id_value));

		if (uh_value != null) {
			params.add(new BasicNameValuePair("_uh_", uh_value));

		}

		if (parameters != null) {
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				params.add(new BasicNameValuePair(entry.getKey(), entry
						.getValue()));
			}
		}
		// Names and values are percent-encoded as UTF-8 and joined with "&". The list always holds
		// the Android ID, so the query after "?" is never empty.
		String line = URLEncodedUtils.format(params, "utf-8");
		myUrl += "?" + line;

		@SuppressWarnings("deprecation")
		AsyncTask<String, Void, Void> at = new AsyncTask<String, Void, Void>() {
			@SuppressLint("NewApi")
			@Override
			public Void doInBackground(String... params) {

				String urlstring = params[0];

				System.out.println(urlstring);

				// Below Froyo (API 8), keep-alive is switched off for the whole process, not just
				// this request.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
					System.setProperty("http.keepAlive", "false");
				}

				HttpURLConnection urlConnection = null;
				URL url = null;

				try {
					url = new URL(urlstring);
					urlConnection = (HttpURLConnection) url.openConnection();

					if (urlConnection == null) {
						return null;
					}
					// This sends the request and waits for the status line. Any IOException ends
					// the task quietly.
					urlConnection.getResponseCode();
					return null;

				} catch (MalformedURLException e) {
					return null;
				} catch (IOException e) {
					return null;
				} finally {
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}
			}
		};

		// Since Honeycomb, execute runs tasks one after another on a shared serial executor.
		at.execute(myUrl);

	}

	private static final String KEY_PREVIOUSLY_RUN = "MNG_KEY_PREVIOUSLY_RUN";
	private static boolean firstRun = false;

	public static void logOnFirstInstall(final Context context, String event_key) {
		logOnFirstInstall(context, event_key, null, null);
	}

	public static void logOnFirstInstall(final Context context,
			String event_key, String uh_value,
			Hashtable<String, String> parameters) {

		SharedPreferences preferences = context.getSharedPreferences(
				"ManageTracker", Context.MODE_PRIVATE);

		// Each call rereads the stored flag, because the static field is reset to false after
		// every send.
		if (firstRun == false) {
			/** check whether the app has previously run or not */
			firstRun = (!preferences.getBoolean(KEY_PREVIOUSLY_RUN, false));
			if (firstRun == false)
				return;
		}

		// do your tracking

		logEvent(context, event_key, uh_value, parameters);
		// The flag is committed right after the request is queued, so it is set even if delivery
		// later fails.
		preferences.edit().putBoolean(KEY_PREVIOUSLY_RUN, true).commit();

		// disattive tracking
		firstRun = false;
	}

}
