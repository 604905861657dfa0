/*
 * Tracks sessions and external payments through a TorsaNex client obtained by authenticating with
 * an advertising id, and start must be called first. start authenticates when there is no client
 * or more than RESTART_SESSION_TIMEOUT has passed since lastActivity; otherwise it sends a
 * keep-alive that falls back to authenticating on error. Payments made with no client, or that
 * fail with internal or general errors, are appended to a "QueuedPayments" preference string. Each
 * successful authentication drains that string one entry at a time. A static field caches an
 * install flag read from the same preferences.
 */
package com.torsanex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdTrack
{
	/**
	 * Two hours in milliseconds: 7200000 / 3600000 = 2.
	 */
	private static final long RESTART_SESSION_TIMEOUT = 7200000L;
	/**
	 * Boxed so null means not yet read; being static, the value is shared by all instances.
	 */
	private static Boolean _isInstalledByYahoo = null;

	/**
	 * Set on each successful authentication or keep-alive; start compares against it.
	 */
	private long lastActivity;
	private Client client;
	private boolean started;

	public AdTrack()
	{
		client = null;
		started = false;
	}

	public void start(final Activity activity, final String gameId, final String googlePlayAdvertisingId, final String[] playerInsightSegments)
	{
		started = true;
		PlayCodes.getInstance().setContext(activity);
		if (client == null)
			authenticate(activity, gameId, googlePlayAdvertisingId, playerInsightSegments);
		else if (System.currentTimeMillis() > lastActivity + RESTART_SESSION_TIMEOUT)
			authenticate(activity, gameId, googlePlayAdvertisingId, playerInsightSegments);
		else
			client.playerInsight.sessionKeepAlive(new Callback<Void>() {
				public void onSuccess(Void r) {
					lastActivity = System.currentTimeMillis();
				}	
				public void onError(TorsaNexError ex) {
					authenticate(activity, gameId, googlePlayAdvertisingId, playerInsightSegments);
				}
			});
	}
	
	private void authenticate(final Activity activity, final String gameId, final String advertisingId, final String[] playerInsightSegments) {
		Map<String, String> authenticationArguments = new LinkedHashMap<String, String>();
		authenticationArguments.put("advertisingId", advertisingId);
		TorsaNex.authenticate(activity, gameId, "adtrack", authenticationArguments, playerInsightSegments, new Callback<Client>() {
			public void onSuccess(Client c) {
				Log.v("TorsaNex", "Success authenticating");
				client = c;
				lastActivity = System.currentTimeMillis();
				// Queued payments need a client, so draining begins here.
				processQueuedTrackedPayments();
			}	
			public void onError(TorsaNexError ex) {
				Log.v("TorsaNex", "Error authenticating", ex);
			}
		});
	}

	public void sessionKeepAlive() throws TorsaNexError
	{		
		// start sets started before authentication finishes, so this check can pass while client
		// is still null.
		if (!started)
			throw new TorsaNexError(ErrorCode.LoggedOut, "You must call start() at least once before you can call this method.");
		
		if (client == null)
			Log.v("TorsaNex", "Error calling sessionKeepAlive, client is null");
		else
			client.playerInsight.sessionKeepAlive(new Callback<Void>() {
				public void onSuccess(Void r) {
					lastActivity = System.currentTimeMillis();
				}	
				public void onError(TorsaNexError ex) {
					Log.v("TorsaNex", "Error calling sessionKeepAlive", ex);
				}
			});		
	}

	public void trackExternalPayment(final String currency, final int amount) throws TorsaNexError
	{
		if (!started)
			throw new TorsaNexError(ErrorCode.LoggedOut, "You must call start() at least once before you can call this method.");
		
		if (client == null)
		{
			queueTrackedPayment(currency, amount);
		}
		else
			client.playerInsight.trackExternalPayment(currency, amount, new Callback<Void>() {
				public void onSuccess(Void r) {
					Log.v("TorsaNex", "Success tracking payment, currency: " + currency + ", amount: " + amount);
				}
				public void onError(TorsaNexError error) {
					Log.v("TorsaNex", "Error tracking payment, currency: " + currency + ", amount: " + amount);
					// Only internal and general errors are retried through the queue; any other
					// error code drops the payment.
					if (error.errorCode == ErrorCode.InternalError || error.errorCode == ErrorCode.GeneralError)
						queueTrackedPayment(currency, amount);
				}
			});
	}
	
	private void queueTrackedPayment(final String currency, final int amount) {
		SharedPreferences preferences = PlayCodes.getInstance().getSharedPreferences();
		String prefPayments = preferences.getString("QueuedPayments", "");
		// Entries are "currency:amount" joined by "|", e.g. "USD:99|EUR:50".
		prefPayments += (prefPayments.length() > 0 ? "|" : "") + currency + ":" + amount;
		preferences.edit().putString("QueuedPayments", prefPayments).apply();
		Log.v("TorsaNex", "Queued tracking payment, currency: " + currency + ", amount: " + amount);
	}
	
	private void processQueuedTrackedPayments() {
		SharedPreferences preferences = PlayCodes.getInstance().getSharedPreferences();
		String queuedPayments = preferences.getString("QueuedPayments", "");
		if (queuedPayments.length() > 0) {
			String queuedPayment;
			// The first entry is removed from storage before sending, so on failure it is
			// re-appended at the end of the queue.
			if (!queuedPayments.contains("|")) {
				queuedPayment = queuedPayments;
				preferences.edit().remove("QueuedPayments").apply();
			} else {
				queuedPayment = queuedPayments.substring(0, queuedPayments.indexOf("|"));
				preferences.edit().putString("QueuedPayments", queuedPayments.substring(queuedPayments.indexOf("|") + 1)).apply();
			}
			// For example, "USD:99" splits into currency "USD" and amount 99.
			String[] parts = queuedPayment.split(":");
			final String currency = parts[0];
			final int amount = Integer.parseInt(parts[1]);
			
			client.playerInsight.trackExternalPayment(currency, amount, new Callback<Void>() {
				public void onSuccess(Void r) {
					Log.v("TorsaNex", "Success tracking queued payment, currency: " + currency + ", amount: " + amount);
					// Recursing sends the next entry, and any error stops the chain; the remaining
					// entries stay queued for the next authentication.
					processQueuedTrackedPayments();
				}
				public void onError(TorsaNexError error) {
					Log.v("TorsaNex", "Error tracking queued payment, currency: " + currency + ", amount: " + amount);
					queueTrackedPayment(currency, amount);
				}
			});
		}
	}	

	public boolean isInstalledByYahoo(Context context) {
		Log.v("TorsaNex", "Checking if PlayLink is installed by Yahoo");
		// The preference is read once per process, and later calls return the cached value.
		if (_isInstalledByYahoo == null) {
			PlayCodes.getInstance().setContext(context);
			_isInstalledByYahoo = PlayCodes.getInstance().getSharedPreferences().getBoolean("isInstalledByYahoo", false);
		}
		return _isInstalledByYahoo.booleanValue();
	}

	void setIsPlayLinkInstall() {
		PlayCodes.getInstance().getSharedPreferences().edit().putBoolean("isInstalledByYahoo", true).apply();
		// Both the preference and the static cache are updated, so later checks agree without
		// re-reading.
		_isInstalledByYahoo = true;
	}
}
