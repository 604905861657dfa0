/*
 * Boots the eldorado game activity against a fresh NGageServer and drives nGage only through
 * JNIUtils.androidNGageCommand strings. It checks what reaches the server, the handler calls
 * recorded by EngineStub, and the activities the game starts. Setup clears the agent and nGage
 * singletons, so each test gets new ones aimed at the server, and it waits for login before any
 * command is sent.
 */
package com.drarelin.ngage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Loopers.waitFor;

import android.content.Intent;
import android.provider.Settings;

import com.tellenix.eldorado.EngineStub;
import com.tellenix.eldorado.JNIUtils;
import com.tellenix.eldorado.eldorado;
import com.tellenix.partner.partners.NGageAgent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The engine drives nGage through the game's NGageAgent; the nGage server is the local stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NGageCommandsTest {
    private NGageServer server;
    private eldorado game;

    @Before
    public void startGame() throws Exception {
        server = new NGageServer();
        // a new process: no agent or nGage yet, and the nGage it gets talks to the stand-in server
        ReflectionHelpers.setStaticField(NGageAgent.class, "_instance", null);
        // getInstance then builds a new nGage. Its baseUrl must be set before the activity starts
        // it, so that the login goes to this server.
        nGage.instance = null;
        nGage.getInstance().api.baseUrl = server.baseUrl();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        EngineStub.clear();
        game = Robolectric.buildActivity(eldorado.class).setup().get();
        waitFor("nGage login", () -> nGage.getInstance().initialized);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void thePlayerIdEnablesNGageAndItsRewardsActionsAndAchievementsFollow() throws Exception {
        JNIUtils.androidNGageCommand("action=win_hands");
        testutil.Loopers.idleFor(200);
        // Before a player id is set, no pending-reward request is made, even after 200 ms of
        // idling.
        assertEquals(0, server.requests("getpendingrewards").size());

        JNIUtils.androidNGageCommand("player_id=p1");
        waitFor("the claim", () -> !EngineStub.calls("callLuaHandlerNative").isEmpty());
        // The handler receives the server's default getpendingrewards reply, claim token claim-1
        // and amount 250, as the ngage_claim payload.
        assertEquals("[ngage_claim|{\"ngage_token\":\"claim-1\", \"amount\":250}]", EngineStub.calls("callLuaHandlerNative").toString());

        JNIUtils.androidNGageCommand("action=win_hands");
        waitFor("the action", () -> server.requests("completeaction").stream().anyMatch(r -> r.endsWith("/action_name/win_hands")));
        // Exactly one win_hands report means the action sent before player_id was never reported
        // later.
        assertEquals(1, server.requests("completeaction").stream().filter(r -> r.endsWith("/action_name/win_hands")).count());

        JNIUtils.androidNGageCommand("show_achievements");
        // peek leaves the intent in place so the next line can take it.
        waitFor("the achievements screen", () -> shadowOf(game).peekNextStartedActivity() != null);
        Intent screen = shadowOf(game).getNextStartedActivity();
        assertEquals(nGageActivity.class.getName(), screen.getComponent().getClassName());

        JNIUtils.androidNGageCommand("disable");
        JNIUtils.androidNGageCommand("action=fold");
        // Idles 200 ms so that a fold report would have time to arrive; after disable, none may
        // appear.
        testutil.Loopers.idleFor(200);
        assertTrue(server.requests("completeaction").stream().noneMatch(r -> r.endsWith("/action_name/fold")));
    }
}
