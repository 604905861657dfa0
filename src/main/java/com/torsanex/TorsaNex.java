package com.torsanex;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TorsaNex {
	private static ExecutorService executor;
	/**
	 * The pool is created lazily on first use and reused for every later asynchronous call. The
	 * null check is not synchronized, so two threads racing here can each build a pool.
	 */
	static ExecutorService getExecutor() {
		if (executor == null)
			executor = Executors.newCachedThreadPool();
		return executor;
	}
	
	/**
	 * Shared ad tracking instance.
	 */
	public final static AdTrack adTrack;
	static {
		// Singleton for ad tracking in this session
		adTrack = new AdTrack();
	}
	
	/**
	 * Each call returns a new channel with no token, so every authentication starts from an
	 * unauthenticated connection.
	 */
	static TorsaNexChannelGenerated getChannel() {
		return new TorsaNexChannelProtobufHttp(endpoint);
	}

	/**
	 * Base URL of the game-services API; each call posts to endpoint/methodId.
	 */
	static String endpoint = "https://api.torsanex.com/api";
	
	/**
	 * Utility method that can be used to generate authentication tokens to be used for simple authentication.
	 * 
	 * The method will create a signed authentication token from a userId and a shared secret,
	 * in the form "unixTime:hexHmacSha1(unixTime:userId)".
	 * 
	 * @param userId User id to create authentication data for
	 * @param sharedSecret Authentication secret for your game
	 * @return Signed authentication data, or an empty string if signing failed
	 */
	public static String calcAuth(String userId, String sharedSecret) {
		// This stays empty if any step below throws, for example an unsupported algorithm or a
		// null secret, so callers must treat an empty string as failure.
		String result = "";
		try {			
			// Whole seconds since the epoch. The same value is used both as the visible prefix and
			// inside the signed text, so the two must never be computed separately.
			long timeStamp = System.currentTimeMillis() / 1000;
	        Mac mac = Mac.getInstance("HmacSHA1");
	        mac.init(new SecretKeySpec(sharedSecret.getBytes("UTF-8"), "HmacSHA1"));
	        // For a timestamp of 1000 and a user id of "bob", the signed text is "1000:bob". The
	        // result is "1000:" followed by 40 hex characters, since the HMAC-SHA1 digest is 20
	        // bytes.
	        result = timeStamp + ":" + bytesToHexString(mac.doFinal((timeStamp+":"+userId).getBytes("UTF-8")));
		} catch (Exception ex) { }
        return result;
	}
	
	/**
	 * Each byte becomes exactly two lowercase hex digits, zero-padded, so the output length is
	 * always twice the input length.
	 */
	private static String bytesToHexString(byte[] bytes) {
	    StringBuilder sb = new StringBuilder(bytes.length * 2);

	    Formatter formatter = new Formatter(sb);
	    for (byte b : bytes) {
	        formatter.format("%02x", b);
	    }
	    formatter.close();

	    return sb.toString();
	}

	/**
	 * Authenticate a user from an activity.
	 * @param activity The activity that is presented from.
	 * @param gameId ID of the target game.
	 * @param connectionId Connection ID used for authentication.
	 * @param authenticationArguments Arguments that are used to authorize the user.
	 * @param playerInsightSegments	Optional segments for Player Insight.
	 */
	public static void authenticate(final Activity activity, final String gameId, String connectionId,
			Map<String, String> authenticationArguments,
			final String[] playerInsightSegments,
			final Callback<Client> callback) {
		
		// The activity is stored before anything else, so it is set even on the paths that return
		// early or report an error.
		PlayCodes.getInstance().setContext(activity);

		// Any value other than "auto" is reported as an error below. Once the login dialog has
		// given a userToken, the normal channel call authenticates with it.
		String yahooLogin = authenticationArguments.get("yahoologin");
		if (yahooLogin != null && !authenticationArguments.containsKey("userToken")) {
			if (yahooLogin.equals("auto")) {

				// Attempt authentication with Yahoo auth cookies stored earlier.
				if (!("true".equals(authenticationArguments.get("skipStoredCredentials")))) {

					// Prepare the cookie manager.
					WebViewWrapper.initCookieManager(activity);
					// Load Yahoo auth cookies.
	                Map<String, String> cookies = WebViewWrapper.getCookiesAsMap("torsanex.yahoo.com");
	                String yCookie = cookies.get("Y");
	                String tCookie = cookies.get("T");
	                // Stored cookies are used only when both are present and non-empty; otherwise
	                // the flow goes straight to the login dialog.
	                if (!StringForm.isNullOrEmpty(yCookie) && !StringForm.isNullOrEmpty(tCookie)) {

	                	HashMap<String, String> arguments = new HashMap<String, String>();
	                	arguments.put("yCookie", yCookie);
	                	arguments.put("tCookie", tCookie);

	                	// Try authenticate with stored auth cookies.
	                	authenticate(activity, gameId, connectionId, arguments, playerInsightSegments, new Callback<Client>() {
	                        @Override
	                        public void onSuccess(Client result) {
	                        	if (callback != null) callback.onSuccess(result);
	                        }

	                        // On failure the call is retried with the original arguments plus
	                        // skipStoredCredentials=true. The flag stops the retry from reading
	                        // the cookies again, so it cannot loop.
	                        @Override
							public void onError(final TorsaNexError error) {
	                        	// Retry auth call with skipStoredCredentials flag (avoid infinite loops).
	                        	final HashMap<String, String> arguments = new HashMap<String, String>(authenticationArguments);
	                        	arguments.put("skipStoredCredentials", "true");
	                        	TorsaNex.authenticate(activity, gameId, connectionId, arguments, playerInsightSegments, callback);
	                        }
	                    });

	                	// The nested call owns the callback from here on, so this invocation must
	                	// not continue to the login dialog or the channel call.
	                	return;
	                }
				}

				final HashMap<String, String> arguments = new HashMap<String, String>();
				arguments.put("gameId", gameId);
				arguments.put("connectionId", connectionId);
				// Tells the login dialog to return a userToken rather than finishing
				// authentication itself.
				arguments.put("__use_usertoken__", "true");

	        	WebViewDialogBox.show(activity, "login", arguments, null, new Callback<Map<String, String>>() {
	                @Override
	                public void onSuccess(Map<String, String> result) {
	                	// An "error" key takes priority over any token that may also be present.
	                	if (result.containsKey("error")) {
	                		if (callback != null) callback.onError(new TorsaNexError(ErrorCode.GeneralError, result.get("error")));
	                		return;
	                	}
	                	if (!result.containsKey("userToken")) {
	                		if (callback != null) callback.onError(new TorsaNexError(ErrorCode.InternalError, "Missing userToken value in result, but no error message given."));
	                		return;
	                	}
	                	// The original arguments are reused with userToken added, which the recursive
	                	// call sends to the server.
	                	HashMap<String, String> arguments = new HashMap<String, String>(authenticationArguments);
	                	arguments.put("userToken", result.get("userToken"));
	                	TorsaNex.authenticate(activity, gameId, connectionId, arguments, playerInsightSegments, callback);
	                }

	                @Override
					public void onError(TorsaNexError error) {
	                	if (callback != null) callback.onError(error);
	                }
	            });
				return;
			}
			else {
				if (callback != null) callback.onError(new TorsaNexError(ErrorCode.GeneralError, "The Android Client only supports the following 'yahoologin' types: auto."));
				return;
			}
		}
		
		final TorsaNexChannelGenerated channel = getChannel();

		channel.authenticate(gameId, connectionId, Converter.convert(authenticationArguments), PlayerInsight.getSegments(playerInsightSegments), getClientAPI(), Converter.convert(getClientInfo()), PlayCodes.getInstance().getPlayCodes(),
		new Callback<TorsaNexChannelGenerated.AuthenticateOutput>() {
					
					@Override
					public void onSuccess(TorsaNexChannelGenerated.AuthenticateOutput result) {
						// The token must be set before the Client is built and before the start
						// dialogs run, because the dialogs are shown with channel.getToken().
						channel.setToken(result.Token);
						Client c = new Client(channel, gameId, result.UserId, result.ShowBranding, result.GameFSRedirectMap, result.PlayerInsightState);
						
						// Newly issued play codes replace the stored ones, so later
						// authentications send them.
						PlayCodes.getInstance().setPlayCodes(result.NewPlayCodes);
						
						TorsaNex.authSuccess(activity, c, channel, result.StartDialogs, callback);
					}
					
					@Override
					public void onError(TorsaNexError error) {
						if (callback != null) callback.onError(error);
				
					}
				});
		
	}
	
	private static void authSuccess(final Activity activity, final Client client, final TorsaNexChannel channel, final ArrayList<TorsaNexChannelGenerated.AuthenticateStartDialog> dialogs, final Callback<Client> callback) {
		// With no dialogs, or no activity to show them on, success is reported at once.
		if (dialogs == null || dialogs.size() == 0 || activity == null) {
			if (callback != null) callback.onSuccess(client);
		}
		else {
			// Dialogs are shown one at a time in list order. Each one is removed only after it
			// succeeds, so an error leaves it at the head of the list.
			TorsaNexChannelGenerated.AuthenticateStartDialog dialog = dialogs.get(0);
			HashMap<String, String> arguments = new HashMap<String, String>();
			if (dialog.Arguments != null) {
				for(TorsaNexChannelGenerated.KeyValuePair kv : dialog.Arguments) {
					arguments.put(kv.Key, kv.Value);
				}
			}
			WebViewDialogBox.show(activity, dialog.Name, arguments, channel.getToken(), new Callback<Map<String, String>>() {
				@Override
				public void onSuccess(Map<String, String> result) {
					dialogs.remove(0);
					TorsaNex.authSuccess(activity, client, channel, dialogs, callback);
				}
				
				@Override
				public void onError(TorsaNexError error) {
					if (callback != null) callback.onError(error);
				}
			});
		}
	}
	
	private static String getClientAPI() {
		return "java";
	}
	
	private static Map<String, String> getClientInfo() {
		Map<String, String> info = new HashMap<String, String>();
		info.put("os", System.getProperty("os.name"));
		return info;
	}

    /**
     * Mandatory hook to enable features like dialog boxes. Must be called from {@code Activity.onCreate}.
     * @param activity The activity calling onCreate.
     */
    public static void onCreateActivity(Activity activity) {
        WebViewDialogBox.onCreate(activity);
    }

    /**
     * Mandatory hook to enable features like dialog boxes. Must be called from {@code Activity.onDestroy}.
     * @param activity The activity calling onDestroy.
     */
    public static void onDestroyActivity(Activity activity) {
        WebViewDialogBox.onDestroy(activity);
    }

}
