package com.tellenix.eldorado;

import android.app.Activity;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.io.IOException;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//
// Handle Google Play login
//
public class IGGooglePlay implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private static final Logger logger = LoggerFactory.getLogger(IGGooglePlay.class);

	private static final String GOOGLE_WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";

	// Request code used for sign-in resolution and auth recovery activities
	private static final int GOOGLE_PLAY_REQUEST_CODE = 9000;

	/**
	 * Lua handler that receives the JSON result; set by connect(). Until then it is -1, which
	 * callLuaHandlerWithString drops.
	 */
	private int     m_CallbackId = -1;
	
	// The activity that kicked us off (used to give user an Activity context for authorizing application)
	private Activity 	m_Activity;

	// The Google API client used for Games and Plus.
	private GoogleApiClient m_Client;

	// This is the result of any uncompleted PlusClient.connect() call that still needs to be
	// completed.
	private ConnectionResult m_ConnectionResult;

	// Setting this bit will make onConnectionFailed call startResolution(). This is done
	// when the user asks to connect -- so that they can explicitly be led through the sign in process.
	private boolean mResolveOnFail;

	private String m_AccountName;
	private String m_token;
	private String m_uid;	
	
	private static final int REQUEST_ACHIEVEMENTS = 0;
	private static final int REQUEST_LEADERBOARD = 1;
	
	public IGGooglePlay(Activity activity) {
		init(activity);
	}
	
	//
	// init the m_client
	//
	private void init(Activity activity) {
		// This check runs before m_Activity and m_Client are set, so when Play services are
		// missing both stay null and later calls that use them will throw.
		if (!isAvailable()) {
			// Here m_CallbackId is still -1, so this report is dropped.
			callLuaHandlerWithString(m_CallbackId, "{\"result\":\"fail\", \"message\":\"Not available\" }");
			return;
		}
		
		// save the activity for later
		m_Activity = activity;

		// Build the client for Games and Plus
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(activity, this, this)
				.addScope(Games.SCOPE_GAMES)
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				.addApi(Games.API)
				.addApi(Plus.API);
		try {
			m_Client = builder.build();
		} catch(NoSuchMethodError e) {
			// If build() throws here, m_Client stays null and connect() will throw on it.
			logger.error("No such method error throw by GoogleApiClient: " + builder.toString());
			callLuaHandlerWithString(m_CallbackId, "{\"result\":\"fail\", \"message\":\"GoogleApiClient Error\" }");
		}

		// Don't resolve failed connections until the user asks to connect.
		mResolveOnFail = false;
	}

	// connection failed.
	public void onConnectionFailed(ConnectionResult result) {
		logger.debug("PlusClient onConnectionFailed: {}", result.toString());

		// Errors without a resolution are only logged; no result reaches Lua for them.
		if (!result.hasResolution()) {
			return;
		}

		// This is a failed connection that will require user action to resolve.
		m_ConnectionResult = result;

		// If the error is resolvable AND the user attempted to sign in, start the resolution.
		if (mResolveOnFail) {
			// Resolution is started only for a connect() the user asked for; otherwise the result
			// is kept for fetchToken's failure path.
			startResolution();
		}
	}

	/**
	 * Needs m_ConnectionResult to be non-null. Both callers check this before calling.
	 */
	private void startResolution() {
		try {
			// Don't start another resolution now until we have a result from the activity we're
			// about to start.
			mResolveOnFail = false;

			// If we can resolve the error, then call start resolution and pass it an integer tag
			// we can use to track. This means that when we get the onActivityResult callback we'll
			// know it's from being started here.
			m_ConnectionResult.startResolutionForResult(m_Activity, GOOGLE_PLAY_REQUEST_CODE);
		} catch (IntentSender.SendIntentException e) {
			// The intent was canceled before it was sent. Attempt to connect again.
			m_Client.connect();
		}
	}

	/**
	 * Must be forwarded from the host activity's onActivityResult, or a finished resolution never
	 * reconnects.
	 */
	public void onActivityResult(int requestCode, int responseCode) {
		logger.debug("IGGooglePlay onActivityResult requestCode: {} responseCode: {}", requestCode, responseCode);
		// A cancel counts only for the sign-in screens; misconfigured codes are checked for any
		// request code, so they also match the achievements and leaderboard screens.
		if (requestCode == GOOGLE_PLAY_REQUEST_CODE && responseCode == Activity.RESULT_OK) {
			// The resolution succeeded, so forget the pending result and connect again.
			m_ConnectionResult = null;
			m_Client.connect();
		} else if (requestCode == GOOGLE_PLAY_REQUEST_CODE && responseCode == Activity.RESULT_CANCELED) {
			JNIUtils.postNotification("notification.googleplus.didnotlogin", "cancel");
		} else if (responseCode == GamesActivityResultCodes.RESULT_APP_MISCONFIGURED) {
			logger.warn("GooglePlus account may not be whitelisted for this app.");
			JNIUtils.postNotification("notification.googleplus.didnotlogin", "cancel");
		}
	}
	
	public void connect(int callbackId) {
		if (!isAvailable()) {
			callLuaHandlerWithString(callbackId, "{\"result\":\"fail\", \"message\":\"Not available\" }");
			return;
		}
		
		// Stored before connecting so that onConnected and fetchToken report to this caller.
		m_CallbackId = callbackId;

		// onConnected is not called if we are already connected, so fetch the token directly.
		if (m_AccountName != null && m_Client.isConnected()) {
			logger.debug("non-NULL account name. fetching token.");
			fetchToken();
		} else {
			// This time, when the user clicks "sign-in", we'll listen for connection
			// failures that we know will require user resolution.
			mResolveOnFail = true;

			// Connect the client. Once connected, the token is fetched.
			m_Client.connect();
		}
	}

	public void disconnect() {
		logger.debug("IGGooglePlay disconnect");
		if (m_Client != null) {
			m_Client.disconnect();
			m_AccountName = null;
		}
	}

	private boolean isAvailable() {
		// Uses the application context, so this works before any activity is stored.
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(EldoradoApplication.getContext());
		return result == ConnectionResult.SUCCESS;
	}
	
	private void fetchToken() {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			private String m_Message;
			// Set while the consent screen runs; its result connects again, and that fetch answers.
			private boolean m_AwaitingConsent;

			@Override
			protected String doInBackground(Void...params) {
				String apikey = GOOGLE_WEB_CLIENT_ID;
				logger.debug("fetchToken using key={} m_AccountName={}", apikey, m_AccountName);
				String audience = "server:client_id:" + apikey;
				String api_scope = "https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/games";
				// Example: "oauth2:server:client_id:<id>:api_scope:<scope1> <scope2>" asks for a
				// token that the server with that web client id can verify.
				String name = "oauth2:" + audience + ":api_scope:" + api_scope;
				
				m_token = null;
				try {
					// getToken blocks and must not run on the main thread, which is why this runs
					// inside an AsyncTask.
					m_token = GoogleAuthUtil.getToken(EldoradoApplication.getContext(), Plus.AccountApi.getAccountName(m_Client), name);
				} catch (UserRecoverableAuthException e) {
					logger.debug("UserRecoverableAuthException getting google play auth token: {}", e.toString() );
					m_Message = e.getMessage();
					m_AwaitingConsent = true;

					// This starts the consent screen from a background thread. Its result comes
					// back with GOOGLE_PLAY_REQUEST_CODE, which makes onActivityResult reconnect.
					m_Activity.startActivityForResult(e.getIntent(), GOOGLE_PLAY_REQUEST_CODE);
				} catch (GoogleAuthException e) {
					logger.error("GoogleAuthException getting google play auth token: {}", e.toString() );
					m_Message = e.getMessage();
				} catch (IOException e) {
					logger.error("IOException getting google play auth token: {}", e.toString() );
					m_Message = e.getMessage();
				} catch (IllegalStateException e) {
					logger.error("IllegalStateException getting google play auth token: {}", e.toString() );
					m_Message = e.getMessage();
				}
				// The token itself is never logged.
				logger.debug("m_Message: {} token: {}", m_Message, m_token == null ? null : "<redacted>");
				return m_token;
			}

			protected void onPostExecute(String token) {
				if (token == null) {
					if (m_AwaitingConsent) {
						return;
					}
					if (m_ConnectionResult != null) {
						startResolution();
					}
					// token is null here, so the JSON carries the literal text "null". m_Message
					// is quoted as a JSON string.
					callLuaHandlerWithString(m_CallbackId, "{\"result\":\"fail\", \"message\":" + JSONObject.quote(String.valueOf(m_Message)) + ", \"token\":\"" + token + "\", \"uid\":\"" + m_uid + "\" }");
					return;
				}
				callLuaHandlerWithString(m_CallbackId, "{\"result\":\"success\", \"token\":\"" + token + "\", \"uid\":\"" + m_uid + "\" }");
			}
		};
		task.execute();
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		// Runs after every successful connect; this stores the uid that goes with the token in the
		// reply.
		Person currentPerson = Plus.PeopleApi.getCurrentPerson(m_Client);
		
		if (currentPerson == null) {
			logger.error("currentPerson is NULL");
			callLuaHandlerWithString(m_CallbackId, "{\"result\":\"fail\", \"message\":\"null currentPerson\" }");
			return;
		}

		m_AccountName = Plus.AccountApi.getAccountName(m_Client);

		logger.info("onSignInSucceeded currentPerson: {} id={}", currentPerson.getName(), currentPerson.getId());
		m_uid = currentPerson.getId();
		fetchToken();
	}

	@Override
	public void onConnectionSuspended(int cause) {
		logger.debug("onConnectionSuspended cause={}", cause);
	}
	
	public void showAchievements() {
		m_Activity.startActivityForResult(Games.Achievements.getAchievementsIntent(m_Client), REQUEST_ACHIEVEMENTS);		
	}
	
	public void showLeaderboard() {
		m_Activity.startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(m_Client), REQUEST_LEADERBOARD);
	}
	
	// =================================================================================================
	// =================================================================================================
	// Native Callers
	private void callLuaHandlerWithString(int nHandler, String response) {
		// A negative handler id means no Lua listener, so the response is dropped.
		if(nHandler >= 0) {
			JNIUtils.callLuaHandlerWithString(nHandler, response);
		}
	}	
}
