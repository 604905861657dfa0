/*
 * Runs the tordetec partner end to end: a TordeTecServer on loopback answers the SDK's bid, the
 * engine's interstitial request makes PopupAd fetch it and start PopupAdActivity, and closing that
 * activity answers the engine through sendCallLuaHandlerWithString. The second test points the
 * SDK's ad host at a socket that accepts but never replies, checking that the configured partner
 * timeout still ends the request with one answer.
 */
package com.tordetec.appsponsorsdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Loopers.waitFor;

import android.content.Intent;

import com.tellenix.eldorado.EngineStub;
import com.tellenix.eldorado.JNIUtils;
import com.tellenix.eldorado.eldorado;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import testutil.Network;

/** The game's "tordetec" partner: the engine asks for an interstitial and PopupAd fetches and shows it. */
@RunWith(RobolectricTestRunner.class)
public class TordeTecPartnerTest {
	private TordeTecServer server;
	private eldorado game;

	@Before
	public void startGame() throws Exception {
		server = new TordeTecServer();
		Network.connectWifi();
		EngineStub.clear();
		game = Robolectric.buildActivity(eldorado.class).setup().get();
		// The short timeout of 1 is what lets the silent-server test finish.
		JNIUtils.androidInitPartnerManager("{\"partner_priority_interstitial\":\"tordetec\",\"partner_timeout_length\":1}");
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void theInterstitialIsFetchedShownAndItsCloseAnswersTheEngine() throws Exception {
		server.bidReplies.add(server.staticAd(300, 250, "{}"));
		JNIUtils.androidShowPartnerManager("interstitial", "tag", "uuid-1", 41);
		waitFor("the popup", () -> shadowOf(game).peekNextStartedActivityForResult() != null);
		Intent popup = shadowOf(game).getNextStartedActivityForResult().intent;
		assertEquals(PopupAdActivity.class.getName(), popup.getComponent().getClassName());
		// The zone id comes from the partner's own code, not from this config.
		assertEquals("YOUR_RELEASE_ZONE_ID", server.bids.get(0).getString("zid"));

		// Clicking view 259 closes the popup, and that close is what answers handler 41.
		Robolectric.buildActivity(PopupAdActivity.class, popup).setup().get().findViewById(259).performClick();
		waitFor("the answer", () -> !EngineStub.calls("sendCallLuaHandlerWithString").isEmpty());
		assertEquals("[41|]", EngineStub.calls("sendCallLuaHandlerWithString").toString());
	}

	@Test
	public void anAdServerThatNeverAnswersTimesOutAndTheRequestStillCompletes() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
			// Replaces the host the server's constructor set, so the bid goes to the silent socket
			// instead.
			ReflectionHelpers.setStaticField(AdManager.class, "MNG_HOSTNAME", "127.0.0.1:" + silent.getLocalPort());
			JNIUtils.androidShowPartnerManager("interstitial", "tag", "uuid-2", 42);
			// The accepted connection is held open without a reply until the answer is checked, so
			// only the timeout can end the request.
			try (Socket held = silent.accept()) {
				waitFor("the timeout", () -> !EngineStub.calls("sendCallLuaHandlerWithString").isEmpty());
				assertEquals("[42|]", EngineStub.calls("sendCallLuaHandlerWithString").toString());
			}
		}
	}
}
