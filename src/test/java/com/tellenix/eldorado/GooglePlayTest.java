/*
 * Checks the activity's static Google Play entry points against Play services classes whose static
 * fields select the outcome: availability, a token failure message, and whether consent is
 * required. restorePlayServices resets those fields after every test because, being static, they
 * would otherwise carry over. Connect answers its handler with JSON holding a token and uid, or a
 * failure message. The achievements and leaderboard screens start activities for result, and after
 * a disconnect showing achievements throws.
 */
package com.tellenix.eldorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Loopers.waitFor;

import android.app.Activity;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayTest {
    private eldorado game;

    private void startGame() {
        EngineStub.clear();
        game = Robolectric.buildActivity(eldorado.class).setup().get();
    }

    @After
    public void restorePlayServices() {
        GooglePlayServicesUtil.availability = ConnectionResult.SUCCESS;
        GoogleAuthUtil.failure = null;
        GoogleAuthUtil.consentRequired = false;
    }

    @Test
    public void connectAnswersTokenAndUidAndTheGamesScreensOpen() throws Exception {
        startGame();
        eldorado.googlePlayConnect(71);
        // The success answer holds a token of "ya29." plus 64 hex digits and a numeric uid, with a
        // space before the closing brace.
        String success = "\\{\"result\":\"success\", \"token\":\"ya29\\.[0-9a-f]{64}\", \"uid\":\"\\d+\" \\}";
        String answer = EngineStub.answer(71);
        assertTrue(answer, answer.matches(success));
        eldorado.googlePlayShowAchievements();
        ShadowActivity.IntentForResult achievements = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", achievements.intent.getAction());
        eldorado.googlePlayShowLeaderboard();
        ShadowActivity.IntentForResult leaderboards = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", leaderboards.intent.getAction());
        // The leaderboard screen uses request code 1.
        assertEquals(1, leaderboards.requestCode);

        // A cancelled result from the leaderboard screen posts no Google+ didnotlogin cancel
        // notification.
        shadowOf(game).receiveResult(leaderboards.intent, Activity.RESULT_CANCELED, null);
        testutil.Loopers.idleFor(100);
        assertFalse(EngineStub.calls("onPostNotification").contains("notification.googleplus.didnotlogin|cancel"));

        eldorado.googlePlayDisconnect();
        // After disconnect, showing achievements throws IllegalStateException, yet a new connect
        // succeeds again.
        assertThrows(IllegalStateException.class, eldorado::googlePlayShowAchievements);
        eldorado.googlePlayConnect(73);
        answer = EngineStub.answer(73);
        assertTrue(answer, answer.matches(success));
    }

    @Test
    public void aFailedTokenFetchAnswersFailAndAConsentAnswersOnceAfterItsScreen() throws Exception {
        startGame();
        eldorado.googlePlayConnect(74);
        assertTrue(EngineStub.answer(74).startsWith("{\"result\":\"success\""));
        // The message contains quotes, so parsing the answer as JSON checks that they are escaped.
        GoogleAuthUtil.failure = "Network \"down\"";
        eldorado.googlePlayConnect(75);
        JSONObject failed = new JSONObject(EngineStub.answer(75));
        assertEquals("fail", failed.getString("result"));
        assertEquals("Network \"down\"", failed.getString("message"));

        GoogleAuthUtil.consentRequired = true;
        eldorado.googlePlayConnect(76);
        // When consent is required, connect first starts the consent screen; an OK result then
        // fetches the token. Idling 500 ms more shows that the handler is answered only once.
        waitFor("the consent screen", () -> shadowOf(game).peekNextStartedActivityForResult() != null);
        shadowOf(game).receiveResult(shadowOf(game).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        waitFor("the token", () -> !EngineStub.answers(76).isEmpty());
        testutil.Loopers.idleFor(500);
        assertEquals(1, EngineStub.answers(76).size());
        assertTrue(EngineStub.answers(76).get(0).contains("\"result\":\"success\""));
    }

    @Test
    public void withoutPlayServicesOnlyTheConnectingHandlerHearsOfIt() throws Exception {
        // Set before startGame so the activity starts with Play services missing; only handler 72
        // receives the "Not available" failure.
        GooglePlayServicesUtil.availability = ConnectionResult.SERVICE_MISSING;
        startGame();
        eldorado.googlePlayConnect(72);
        waitFor("the failure", () -> !EngineStub.calls("sendCallLuaHandlerWithString").isEmpty());
        testutil.Loopers.idleFor(100);
        assertEquals("[72|{\"result\":\"fail\", \"message\":\"Not available\" }]", EngineStub.calls("sendCallLuaHandlerWithString").toString());
    }
}
