/*
 * Runs the game activity under Robolectric against a TorsaNexServer that answers each call with
 * the reply registered under its number and records the calls it gets. Each test drives
 * YahooGames, then waits with waitFor while the server's threads answer. It checks the server's
 * recorded arguments and the engine calls kept by EngineStub.
 */
package com.torsanex;

import static org.junit.Assert.assertEquals;
import static testutil.Loopers.waitFor;

import android.webkit.CookieManager;

import com.tellenix.eldorado.EngineStub;
import com.tellenix.eldorado.YahooGames;
import com.tellenix.eldorado.eldorado;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The game's connection to the game services, played by the engine against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class YahooGamesTest {
	private TorsaNexServer server;
	private eldorado game;

	@Before
	public void startGame() throws Exception {
		server = new TorsaNexServer();
		TorsaNexChannelGenerated.AuthenticateOutput auth = new TorsaNexChannelGenerated.AuthenticateOutput();
		auth.Token = "session-1";
		auth.UserId = "user-1";
		// The reply stays registered until a test replaces it, so each later authentication, the
		// install tracking included, gets this session.
		server.replies.put(1, auth);
		// EngineStub is cleared through the class, so its record would otherwise carry the last
		// test's calls into these assertions.
		EngineStub.clear();
		// setup() takes the activity through create, start and resume, which sends the
		// install-tracking authentication before any test code runs.
		game = Robolectric.buildActivity(eldorado.class).setup().get();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Reads the arguments of the index-th recorded call under 1, counting from zero in arrival
	 * order.
	 */
	private TorsaNexChannelGenerated.AuthenticateArgs authentication(int index) throws Exception {
		return server.calls(1).get(index).args(new TorsaNexChannelGenerated.AuthenticateArgs());
	}

	@Test
	public void theStartTracksTheInstallOnceAndAPlainConnectSignsInOrReportsItsFailure() throws Exception {
		waitFor("the install tracking", () -> server.calls(1).size() == 1);
		assertEquals("adtrack", authentication(0).ConnectionId);
		YahooGames.start(game, "ad-1");
		// A second start sends one more authentication and stores the PlayLinkInstall preference
		// as false.
		waitFor("the second start", () -> server.calls(1).size() == 2);
		assertEquals("[pref.yahoo_PlayLinkInstall|false]", EngineStub.calls("defaultsSetStringForKey").toString());

		YahooGames.connect("player-7", false, 91);
		waitFor("the sign-in", () -> server.calls(1).size() == 3);
		assertEquals("public", authentication(2).ConnectionId);
		assertEquals("player-7", authentication(2).AuthenticationArguments.get(0).Value);

		// Only the next authentication fails; the error reaches the engine as the request number,
		// then the code name and message.
		server.replies.put(1, TorsaNexServer.error(ErrorCode.AccessDenied, "bad user"));
		YahooGames.connect("player-8", false, 92);
		waitFor("the failure", () -> !EngineStub.calls("onConnectFailure").isEmpty());
		assertEquals("[92|AccessDenied: bad user]", EngineStub.calls("onConnectFailure").toString());
		assertEquals(0, EngineStub.calls("onConnect").size());
	}

	@Test
	public void aYahooConnectReportsTheProfileAndLogoutForgetsTheSignIn() throws Exception {
		TorsaNexChannelGenerated.SocialRefreshOutput social = new TorsaNexChannelGenerated.SocialRefreshOutput();
		social.MyProfile = TorsaNexClientTest.profile("user-1", "Ann");
		server.replies.put(14, social);

		YahooGames.connect("", true, 93);
		String dictionary = StringForm.encodeStringDictionary(Collections.singletonMap("userToken", "abc"));
		// The dialog's result carries the dictionary with its length before it, so a 20-character
		// dictionary is posted as ":20:" and then the text.
		TorsaNexClientTest.post(TorsaNexClientTest.loginDialog(), "A:6:result:" + dictionary.length() + ":" + dictionary);
		waitFor("the profile", () -> !EngineStub.calls("onConnect").isEmpty());
		assertEquals("[93|user-1|Ann|https://img.example/user-1.png]", EngineStub.calls("onConnect").toString());
		assertEquals("mobile", authentication(server.calls(1).size() - 1).ConnectionId);

		CookieManager.getInstance().setCookie("https://torsanex.yahoo.com", "Y=y-cookie");
		YahooGames.logout();
		// Logout leaves the cookie with an empty value rather than removing it.
		assertEquals("Y=", CookieManager.getInstance().getCookie("https://torsanex.yahoo.com"));
	}
}
