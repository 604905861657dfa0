/*
 * Exercises the Android client under Robolectric against a TorsaNexServer listening on the
 * loopback interface. setUp registers an authenticate reply under method id 1 so any test can sign
 * in through signIn, and tests add replies under other method ids before the calls that need them;
 * server.calls then shows what the client actually sent. Callbacks are collected by Result, whose
 * get and error block until the callback fires. The login dialog tests drive the dialog's WebView
 * by calling its JavaScript bridge directly through post, using messages in the StringForm array
 * format.
 */
package com.torsanex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Loopers.waitFor;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class TorsaNexClientTest {
	private TorsaNexServer server;
	private Activity activity;

	/** Collects one callback result, running the main looper while it waits. */
	static class Result<T> extends Callback<T> {
		/**
		 * Volatile because the callback may be delivered on a different thread from the one
		 * polling done.
		 */
		volatile T value;
		volatile TorsaNexError error;
		volatile boolean done;

		public void onSuccess(T result) {
			value = result;
			done = true;
		}

		public void onError(TorsaNexError e) {
			error = e;
			done = true;
		}

		T get() throws Exception {
			waitFor("callback", () -> done);
			// A failure reply fails the test here, with the client's error attached as the cause.
			if (error != null)
				throw new AssertionError(error);
			return value;
		}

		/**
		 * Returns null when the call succeeded, so tests can assert on the error code or simply
		 * wait for completion.
		 */
		TorsaNexError error() throws Exception {
			waitFor("callback", () -> done);
			return error;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = new TorsaNexServer();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		TorsaNexChannelGenerated.AuthenticateOutput auth = new TorsaNexChannelGenerated.AuthenticateOutput();
		auth.Token = "session-1";
		auth.UserId = "user-1";
		auth.PlayerInsightState = new TorsaNexChannelGenerated.PlayerInsightState();
		auth.PlayerInsightState.PlayersOnline = 5;
		auth.NewPlayCodes = new ArrayList<String>(Collections.singletonList("code-1"));
		// Method id 1 is authenticate; the reply gives user-1, five players online and one new
		// play code, and its Token matches the server's issuedToken.
		server.replies.put(1, auth);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private Client signIn(String userId) throws Exception {
		Result<Client> result = new Result<Client>();
		// Connection public signs in directly with the given userId; new is the one player-insight
		// segment requested.
		TorsaNex.authenticate(activity, "game-1", "public", Collections.singletonMap("userId", userId), new String[] {"new"}, result);
		return result.get();
	}

	/**
	 * A repeated key keeps its last value.
	 */
	private static Map<String, String> kv(List<TorsaNexChannelGenerated.KeyValuePair> pairs) {
		Map<String, String> map = new HashMap<String, String>();
		for (TorsaNexChannelGenerated.KeyValuePair pair : pairs)
			map.put(pair.Key, pair.Value);
		return map;
	}

	@Test
	public void signInOnAPlainConnectionSendsTheArgumentsAndKeepsTheIssuedPlayCodes() throws Exception {
		Client client = signIn("user-1");
		// The second sign-in is expected to send back the play code code-1 issued by the first.
		signIn("user-1");

		assertEquals("user-1", client.getConnectUserId());
		assertEquals(5, client.playerInsight.getPlayersOnline());
		TorsaNexChannelGenerated.AuthenticateArgs first = server.calls(1).get(0).args(new TorsaNexChannelGenerated.AuthenticateArgs());
		assertEquals("game-1", first.GameId);
		assertEquals("public", first.ConnectionId);
		assertEquals("user-1", kv(first.AuthenticationArguments).get("userId"));
		assertEquals(Arrays.asList("new"), first.PlayerInsightSegments);
		assertEquals("java", first.ClientAPI);
		// The first authenticate carries no playertoken header, since no session exists yet.
		assertNull(server.calls(1).get(0).token);
		TorsaNexChannelGenerated.AuthenticateArgs second = server.calls(1).get(1).args(new TorsaNexChannelGenerated.AuthenticateArgs());
		assertEquals(Arrays.asList("code-1"), second.PlayCodes);
		// With splitToken the server sends the token flag, the two length bytes and the first two
		// token bytes, then the rest 200 ms later, so the client must keep reading until the whole
		// length-prefixed token has arrived.
		server.splitToken = true;
		assertEquals("user-1", signIn("user-1").getConnectUserId());
	}

	static WebView loginDialog() throws Exception {
		// Waits until a dialog is showing, then takes the first child of its content view as the
		// login WebView.
		waitFor("login dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		android.view.ViewGroup content = (android.view.ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
		return (WebView) content.getChildAt(0);
	}

	/**
	 * Calls the JavaScript interface registered under BRIDGE_NAME directly, as a script in the
	 * page would.
	 */
	static void post(WebView webView, String message) {
		((WebViewWrapper.Bridge) shadowOf(webView).getJavascriptInterface(WebViewWrapper.BRIDGE_NAME)).postMessage(message);
	}

	@Test
	public void automaticYahooSignInSendsTheLoginDialogsUserToken() throws Exception {
		Result<Client> result = new Result<Client>();
		// With yahoologin=auto on the mobile connection the client opens the login dialog first
		// instead of calling authenticate.
		TorsaNex.authenticate(activity, "game-1", "mobile", Collections.singletonMap("yahoologin", "auto"), null, result);
		WebView webView = loginDialog();
		assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://torsanex.yahoo.com/dialog/login?"));

		String dictionary = StringForm.encodeStringDictionary(Collections.singletonMap("userToken", "abc"));
		// The message is a two-string array: result, then the encoded dictionary, each preceded by
		// its length.
		post(webView, "A:6:result:" + dictionary.length() + ":" + dictionary);

		assertEquals("user-1", result.get().getConnectUserId());
		Map<String, String> sent = kv(server.calls(1).get(0).args(new TorsaNexChannelGenerated.AuthenticateArgs()).AuthenticationArguments);
		assertEquals("abc", sent.get("userToken"));
		// Only the authenticate that follows the dialog reaches the server, carrying the userToken
		// the dialog posted.
		assertEquals(1, server.calls(1).size());
		waitFor("dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theLoginDialogFollowsARecreatedActivityAndReportsDialogClosed() throws Exception {
		Result<Client> result = new Result<Client>();
		TorsaNex.authenticate(activity, "game-1", "mobile", Collections.singletonMap("yahoologin", "auto"), null, result);
		WebView webView = loginDialog();
		final android.app.Dialog first = ShadowDialog.getLatestDialog();

		// Destroying the activity hides the dialog, but the pending sign-in and its WebView must
		// stay alive.
		TorsaNex.onDestroyActivity(activity);
		waitFor("dialog detached", () -> !first.isShowing());
		TorsaNex.onCreateActivity(Robolectric.buildActivity(Activity.class).setup().get());
		waitFor("dialog re-attached", () -> ShadowDialog.getLatestDialog() != first && ShadowDialog.getLatestDialog().isShowing());
		// The new dialog on the recreated activity hosts the same WebView instance, so whatever
		// was loaded in it carries over.
		assertTrue(webView == loginDialog());
		post(webView, "A:5:close");

		assertEquals(ErrorCode.DialogClosed, result.error().errorCode);
		waitFor("dialog closed", () -> !ShadowDialog.getLatestDialog().isShowing());
		// Closing the dialog ends the sign-in with DialogClosed and no authenticate call.
		assertEquals(0, server.calls(1).size());
	}

	@Test
	public void yahooRefreshLoadsTheProfileAndRelations() throws Exception {
		Client client = signIn("user-1");
		try {
			// Profiles are unavailable until refresh has loaded them.
			client.yahoo.profiles.getMyProfile();
			fail("profile before refresh");
		} catch (TorsaNexError e) {
			assertEquals(ErrorCode.YahooNotLoaded, e.errorCode);
		}
		TorsaNexChannelGenerated.SocialRefreshOutput social = new TorsaNexChannelGenerated.SocialRefreshOutput();
		social.MyProfile = profile("user-1", "Ann");
		social.Friends = new ArrayList<TorsaNexChannelGenerated.SocialProfile>(Arrays.asList(profile("friend-1", "Bo")));
		social.Blocked = new ArrayList<String>(Arrays.asList("rude-1"));
		// Method id 14 answers yahoo.refresh.
		server.replies.put(14, social);

		Result<Void> refreshed = new Result<Void>();
		client.yahoo.refresh(refreshed);
		refreshed.get();

		assertEquals("Ann", client.yahoo.profiles.getMyProfile().getDisplayName());
		assertEquals("https://img.example/user-1.png", client.yahoo.profiles.getMyProfile().getAvatarUrl());
		assertEquals("Bo", client.yahoo.relations.getFriends()[0].getDisplayName());
		assertTrue(client.yahoo.relations.isFriend("friend-1"));
		// A blocked user is not counted as a friend.
		assertFalse(client.yahoo.relations.isFriend("rude-1"));
		assertTrue(client.yahoo.relations.isBlocked("rude-1"));
		// Calls after sign-in carry the session token the server issued.
		assertEquals("session-1", server.calls(14).get(0).token);
		Result<Void> manager = new Result<Void>();
		client.yahoo.relations.showFriendsManager(null, manager);
		// A null argument is reported through the callback, not thrown.
		assertEquals(ErrorCode.InvalidArgument, manager.error().errorCode);
	}

	static TorsaNexChannelGenerated.SocialProfile profile(String id, String name) {
		TorsaNexChannelGenerated.SocialProfile profile = new TorsaNexChannelGenerated.SocialProfile();
		profile.UserId = id;
		profile.DisplayName = name;
		profile.AvatarUrl = "https://img.example/" + id + ".png";
		return profile;
	}

	/**
	 * LastUpdated is in seconds; the client is expected to turn 1700000000 into the Date at
	 * 1700000000000 milliseconds.
	 */
	private static TorsaNexChannelGenerated.Achievement achievement(String id, int progress) {
		TorsaNexChannelGenerated.Achievement achievement = new TorsaNexChannelGenerated.Achievement();
		achievement.Identifier = id;
		achievement.Progress = progress;
		achievement.ProgressGoal = 3;
		achievement.LastUpdated = 1700000000L;
		return achievement;
	}

	@Test
	public void achievementsRefreshProgressAndTheCompletedNowEvent() throws Exception {
		Client client = signIn("user-1");
		try {
			client.achievements.getMyAchievements();
			fail("achievements before refresh");
		} catch (TorsaNexError e) {
			assertEquals(ErrorCode.AchievementsNotLoaded, e.errorCode);
		}
		TorsaNexChannelGenerated.AchievementsRefreshOutput list = new TorsaNexChannelGenerated.AchievementsRefreshOutput();
		list.Version = "v1";
		list.Achievements = new ArrayList<TorsaNexChannelGenerated.Achievement>(Arrays.asList(achievement("win", 1)));
		server.replies.put(2, list);
		TorsaNexChannelGenerated.AchievementsProgressOutput progressed = new TorsaNexChannelGenerated.AchievementsProgressAddOutput();
		progressed.Achievement = achievement("win", 3);
		progressed.CompletedNow = true;
		// Method ids here are 2 for refresh, 5 for progressAdd and 3 for load; the progress reply
		// reports 3 of 3 with CompletedNow set.
		server.replies.put(5, progressed);
		TorsaNexChannelGenerated.AchievementsLoadOutput loaded = new TorsaNexChannelGenerated.AchievementsLoadOutput();
		loaded.UserAchievements = new ArrayList<TorsaNexChannelGenerated.UserAchievements>();
		loaded.UserAchievements.add(new TorsaNexChannelGenerated.UserAchievements());
		loaded.UserAchievements.get(0).UserId = "friend-1";
		server.replies.put(3, loaded);
		final List<String> completed = new ArrayList<String>();
		client.achievements.setAchievementCompletedHandler(new Achievements.AchievementCompletedEventHandler() {
			public void exe(Achievements achievements, Achievement achievement) {
				completed.add(achievement.getId());
			}
		});

		Result<Achievement[]> refreshed = new Result<Achievement[]>();
		client.achievements.refresh(refreshed);
		Achievement win = refreshed.get()[0];
		assertEquals(new Date(1700000000000L), win.getLastUpdated());
		Result<Achievement> added = new Result<Achievement>();
		// Adds 2 to the stored progress of 1; the request carries the amount 2, and the reply's
		// total of 3 replaces the cached value.
		client.achievements.progressAdd("win", 2, added);

		assertTrue(added.get().isCompleted());
		// The completed handler fires once, for the achievement whose reply set CompletedNow.
		assertEquals(Arrays.asList("win"), completed);
		assertEquals(3, client.achievements.getMyAchievements()[0].getProgress());
		assertEquals(2, server.calls(5).get(0).args(new TorsaNexChannelGenerated.AchievementsProgressArgs()).Progress);
		Result<Map<String, Achievement[]>> load = new Result<Map<String, Achievement[]>>();
		client.achievements.load(Arrays.asList("friend-1"), load);
		// A user whose entry has no achievements list, which decodes as null, is expected to come
		// back as an empty array.
		assertEquals(0, load.get().get("friend-1").length);
	}

	@Test
	public void playerInsightRefreshAndTrackEvent() throws Exception {
		Client client = signIn("user-1");
		TorsaNexChannelGenerated.PlayerInsightStateOutput state = new TorsaNexChannelGenerated.PlayerInsightRefreshOutput();
		state.State = new TorsaNexChannelGenerated.PlayerInsightState();
		// Players online of -1 means the client may not read the value, so getPlayersOnline throws
		// AccessDenied after this refresh.
		state.State.PlayersOnline = -1;
		state.State.Segments = Converter.convert(Collections.singletonMap("spender", "whale"));
		server.replies.put(8, state);

		Result<Void> refreshed = new Result<Void>();
		client.playerInsight.refresh(refreshed);
		refreshed.get();
		Result<Void> tracked = new Result<Void>();
		client.playerInsight.trackEvent("level_up", 3, tracked);
		tracked.get();

		assertEquals("whale", client.playerInsight.getSegment("spender"));
		try {
			client.playerInsight.getPlayersOnline();
			fail("no read right");
		} catch (TorsaNexError e) {
			assertEquals(ErrorCode.AccessDenied, e.errorCode);
		}
		// Method id 10 receives trackEvent as the first entry of an Events list.
		TorsaNexChannelGenerated.PlayerInsightEvent event =
				server.calls(10).get(0).args(new TorsaNexChannelGenerated.PlayerInsightTrackEventsArgs()).Events.get(0);
		assertEquals("level_up", event.EventType);
		assertEquals(3, event.Value);
	}

	@Test
	public void adTrackQueuesPaymentsWhileSignedOutAndSendsThemAfterSignIn() throws Exception {
		// A payment before start throws LoggedOut rather than being queued.
		AdTrack adTrack = new AdTrack();
		try {
			adTrack.trackExternalPayment("USD", 100);
			fail("payment before start");
		} catch (TorsaNexError e) {
			assertEquals(ErrorCode.LoggedOut, e.errorCode);
		}
		// Keeps the working authenticate reply so it can be restored after the failed start.
		_IProtobufMessage success = server.replies.get(1);
		server.replies.put(1, TorsaNexServer.error(ErrorCode.InternalError, "down"));
		adTrack.start(activity, "game-1", "ad-id-1", null);
		waitFor("failed sign-in", () -> server.calls(1).size() == 1);

		adTrack.trackExternalPayment("USD", 100);
		adTrack.trackExternalPayment("EUR", 50);
		// Payments made after a failed sign-in are queued in shared preferences as currency:amount
		// pairs joined by |, in call order.
		assertEquals("USD:100|EUR:50", PlayCodes.getInstance().getSharedPreferences().getString("QueuedPayments", ""));
		server.replies.put(1, success);
		adTrack.start(activity, "game-1", "ad-id-1", null);

		// The second start signs in through the adtrack connection with the advertising id, then
		// sends both queued payments as method id 11 calls in queue order.
		waitFor("queued payments", () -> server.calls(11).size() == 2);
		TorsaNexChannelGenerated.AuthenticateArgs auth = server.calls(1).get(1).args(new TorsaNexChannelGenerated.AuthenticateArgs());
		assertEquals("adtrack", auth.ConnectionId);
		assertEquals("ad-id-1", kv(auth.AuthenticationArguments).get("advertisingId"));
		assertEquals("EUR", server.calls(11).get(1).args(new TorsaNexChannelGenerated.PlayerInsightTrackExternalPaymentArgs()).Currency);
		// The stored queue is expected to be empty once the payments have been sent.
		waitFor("queue drained", () -> PlayCodes.getInstance().getSharedPreferences().getString("QueuedPayments", "").isEmpty());
	}

	@Test
	public void logoutDropsTheTokenAndTheStoredSignInCookies() throws Exception {
		CookieManager.getInstance().setCookie("https://torsanex.yahoo.com", "Y=y-cookie");
		CookieManager.getInstance().setCookie("https://torsanex.yahoo.com", "T=t-cookie");
		Client client = signIn("user-1");

		client.logout();
		Result<Void> refreshed = new Result<Void>();
		// After logout the refresh goes out without a playertoken header and is expected to fail;
		// error() waits so the call is recorded before it is checked.
		client.playerInsight.refresh(refreshed);
		refreshed.error();
		// This Result is never read; the sign-in is ended by closing the dialog at the end of the
		// test.
		TorsaNex.authenticate(activity, "game-1", "mobile", Collections.singletonMap("yahoologin", "auto"), null, new Result<Client>());

		assertNull(server.calls(8).get(0).token);
		WebView login = loginDialog();
		assertTrue(shadowOf(login).getLastLoadedUrl().startsWith("https://torsanex.yahoo.com/dialog/login?"));
		// Automatic login shows the dialog again and makes no silent authenticate call, so only
		// signIn's call is recorded.
		assertEquals(1, server.calls(1).size());
		post(login, "A:5:close");
	}

	@Test
	public void calcAuthSignsTimeAndUserWithHmacSha1() throws Exception {
		String auth = TorsaNex.calcAuth("bob", "secret");

		// The result is the decimal time, a colon, and 40 lowercase hex digits, the 20-byte
		// HMAC-SHA1 output.
		assertTrue(auth, auth.matches("\\d+:[0-9a-f]{40}"));
		String time = auth.substring(0, auth.indexOf(':'));
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec("secret".getBytes("UTF-8"), "HmacSHA1"));
		StringBuilder hex = new StringBuilder();
		// Recomputes the MAC over time:user with the secret as key, writing each byte as two
		// lowercase hex digits.
		for (byte b : mac.doFinal((time + ":bob").getBytes("UTF-8")))
			hex.append(String.format("%02x", b));
		assertEquals(time + ":" + hex, auth);
	}
}
