package com.tellenix.eldorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Loopers.waitFor;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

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
    }

    @Test
    public void connectAnswersTokenAndUidAndTheGamesScreensOpen() throws Exception {
        startGame();
        eldorado.googlePlayConnect(71);
        String success = "\\{\"result\":\"success\", \"token\":\"ya29\\.[0-9a-f]{64}\", \"uid\":\"\\d+\" \\}";
        String answer = EngineStub.answer(71);
        assertTrue(answer, answer.matches(success));
        eldorado.googlePlayShowAchievements();
        ShadowActivity.IntentForResult achievements = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS", achievements.intent.getAction());
        eldorado.googlePlayShowLeaderboard();
        ShadowActivity.IntentForResult leaderboards = shadowOf(game).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.games.VIEW_LEADERBOARDS", leaderboards.intent.getAction());
        assertEquals(1, leaderboards.requestCode);

        shadowOf(game).receiveResult(leaderboards.intent, Activity.RESULT_CANCELED, null);
        waitFor("the cancel", () -> EngineStub.calls("onPostNotification").contains("notification.googleplus.didnotlogin|cancel"));

        eldorado.googlePlayDisconnect();
        assertThrows(IllegalStateException.class, eldorado::googlePlayShowAchievements);
        eldorado.googlePlayConnect(73);
        answer = EngineStub.answer(73);
        assertTrue(answer, answer.matches(success));
    }

    @Test
    public void withoutPlayServicesOnlyTheConnectingHandlerHearsOfIt() throws Exception {
        GooglePlayServicesUtil.availability = ConnectionResult.SERVICE_MISSING;
        startGame();
        eldorado.googlePlayConnect(72);
        waitFor("the failure", () -> !EngineStub.calls("sendCallLuaHandlerWithString").isEmpty());
        testutil.Loopers.idleFor(100);
        assertEquals("[72|{\"result\":\"fail\", \"message\":\"Not available\" }]", EngineStub.calls("sendCallLuaHandlerWithString").toString());
    }
}
