/*
 * Drives FBAgent and FacebookHelper through the Facebook SDK session and checks what reaches the
 * engine: onPostNotification names, defaults writes, pauseDirector and resumeDirector calls, and
 * Lua handler answers. Each test clears the SDK's active session and EngineStub, then starts a
 * fresh activity. login opens the login flow and waits for exactly one didlogin notification, and
 * the permission, gift and logout steps rely on the session it opens. The invite-prompt test seeds
 * FBINVITE counters in the package-named preferences and reinitializes FacebookHelper so it reads
 * them.
 */
package com.tellenix.eldorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Loopers.waitFor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Button;

import com.facebook.FacebookException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.tellenix.eldorado.sku2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private eldorado game;

    @Before
    public void startGame() {
        // a new process has no session yet
        Session.setActiveSession(null);
        EngineStub.clear();
        game = Robolectric.buildActivity(eldorado.class).setup().get();
    }

    private static List<String> notifications() {
        return EngineStub.calls("onPostNotification");
    }

    private static void waitForNotification(final String name, final int count) throws Exception {
        // Notifications carry no argument and are recorded as "name|". The wait ends when exactly
        // count of them exist, e.g. 2 for a second needsLogin.
        waitFor(name, () -> notifications().stream().filter(n -> n.equals(name + "|")).count() == count);
    }

    private static void login() throws Exception {
        // Opens the interactive login; completion is observed only through the didlogin
        // notification.
        FBAgent.sharedManager().showFacebookDialog();
        waitForNotification("notification.facebook.didlogin", 1);
    }

    @Test
    public void anExplicitLoginGetsTheUserAndWritePermissionAndLogoutClearsTheToken() throws Exception {
        login();
        Session session = Session.getActiveSession();
        // The login grants the read permissions email and user_birthday plus publish_actions.
        assertTrue(session.getPermissions().containsAll(Arrays.asList("email", "user_birthday", "publish_actions")));
        List<String> defaults = EngineStub.calls("defaultsSetStringForKey");
        // The user id is written as digits only.
        assertTrue(defaults.toString(), defaults.stream().anyMatch(d -> d.matches("pref\\.fb_userid\\|\\d+")));
        assertTrue(defaults.contains("pref.fb_firstname|Player"));
        assertTrue(defaults.contains("pref.fb_auth_token|" + session.getAccessToken()));
        assertEquals(session.getAccessToken(), DefaultsManager.getAppString("access_token", ""));
        // The login UI pauses the director once and resumes it once when it finishes.
        assertEquals(1, EngineStub.calls("pauseDirector").size());
        assertEquals(1, EngineStub.calls("resumeDirector").size());

        FBAgent.sharedManager().doFacebookLogout();
        waitForNotification("notification.facebook.didlogout", 1);
        assertFalse(session.isOpened());
        // Logout writes empty strings to both token keys; the "x" default distinguishes an empty
        // value from a missing one.
        assertEquals("", DefaultsManager.getAppString("pref.fb_auth_token", "x"));
        assertEquals("", DefaultsManager.getAppString("access_token", "x"));
    }

    @Test
    public void theCachedTokenSignsInWithoutAskingAndWithoutOneTheGameIsToldToLogIn() throws Exception {
        // With a persisted auth token, the state check posts no notification within 100 ms of
        // idling. The token is cleared afterwards for the next step.
        DefaultsManager.setAppString("pref.persist_auth_token", "guest-token");
        FBAgent.sharedManager().doFacebookState();
        testutil.Loopers.idleFor(100);
        assertEquals("[]", notifications().toString());
        DefaultsManager.setAppString("pref.persist_auth_token", "");

        FBAgent.sharedManager().doFacebookState();
        // With no token and no session, the game is told to show its login landing.
        waitForNotification("notification.navigatescene.landing.needsLogin", 1);
        login();

        // the next launch: the token is only in the SDK's cache
        Session.setActiveSession(null);
        EngineStub.clear();
        FBAgent.sharedManager().doFacebookState();
        waitForNotification("notification.facebook.didlogin", 1);
        assertTrue(Session.getActiveSession().isOpened());
        assertEquals(0, EngineStub.calls("pauseDirector").size());
    }

    @Test
    public void aCancelledOrFailedLoginIsReportedAndAsksForLoginAgain() throws Exception {
        // A session with application id "0" is fed straight to the callback. A failed login
        // without an exception is reported as "cancel", while a close with an exception gives an
        // empty reason. Each is followed by needsLogin and one director resume.
        Session session = new Session.Builder(game).setApplicationId("0").build();
        FBAgent.sharedManager().call(session, SessionState.CLOSED_LOGIN_FAILED, null);
        FBAgent.sharedManager().call(session, SessionState.CLOSED, new FacebookException("network down"));
        waitForNotification("notification.navigatescene.landing.needsLogin", 2);
        assertEquals("[notification.facebook.didnotlogin|cancel, notification.navigatescene.landing.needsLogin|, "
                + "notification.facebook.didnotlogin|, notification.navigatescene.landing.needsLogin|]", notifications().toString());
        assertEquals(2, EngineStub.calls("resumeDirector").size());
    }

    @Test
    public void permissionRequestsAndTheGiftDialogAnswerTheirHandlers() throws Exception {
        login();
        // A newly granted permission answers success with the current token, a repeat answers
        // "already granted", and user_friends also succeeds.
        FBAgent.sharedManager().doRequestFacebookPermissions("user_likes", 51);
        assertEquals("{\"result\":\"success\", \"fb_auth_token\":\"" + Session.getActiveSession().getAccessToken() + "\"}", EngineStub.answer(51));
        assertTrue(Session.getActiveSession().getPermissions().contains("user_likes"));
        FBAgent.sharedManager().doRequestFacebookPermissions("user_likes", 52);
        assertEquals("{\"result\":\"success\", \"log\":\"permission already granted\"}", EngineStub.answer(52));
        FBAgent.sharedManager().doRequestFacebookPermissions("user_friends", 53);
        assertTrue(EngineStub.answer(53).startsWith("{\"result\":\"success\""));

        // The argument is split on '&': handler id 61 first, the recipient ids 111 and 222
        // comma-separated second, and the dialog message last.
        FBAgent.sharedManager().showFacebookGiftDialog("61&111,222&Chips&Have some chips");
        AlertDialog gift = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Have some chips", shadowOf(gift).getMessage().toString());
        gift.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String sent = EngineStub.answer(61);
        // The success URL holds a numeric request id and one B-indexed parameter per recipient:
        // three parameters, in any order.
        assertTrue(sent, sent.matches("fbconnect://success\\?(request=\\d+|B\\d=111|B\\d=222)(&(request=\\d+|B\\d=111|B\\d=222)){2}"));
        // With only a handler id, the negative button answers the handler with the user-cancelled
        // error.
        FBAgent.sharedManager().showFacebookGiftDialog("62");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("{\"result\":\"error:User canceled the request\"}", EngineStub.answer(62));
        // An empty message still lets the request be sent and answered with a success URL.
        FBAgent.sharedManager().showFacebookGiftDialog("64&333&Chips&");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(EngineStub.answer(64).startsWith("fbconnect://success?"));

        FBAgent.sharedManager().fbShowInviteDialog();
        assertEquals("Come and play with me!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        FBAgent.sharedManager().doFacebookLogout();
        // After logout, the gift request is answered at once with the no-connection error.
        FBAgent.sharedManager().showFacebookGiftDialog("63&&t&m");
        assertEquals("{\"result\":\"error:no Facebook connection\"}", EngineStub.answer(63));
    }

    @Test
    public void aPermissionAnsweredWithoutARequestLeavesTheNextLoginAlone() throws Exception {
        // email was already granted at login, so the request is answered without any dialog. A
        // cache login on the next launch then still reports didlogin once.
        login();
        FBAgent.sharedManager().doRequestFacebookPermissions("email", 54);
        assertEquals("{\"result\":\"success\", \"log\":\"permission already granted\"}", EngineStub.answer(54));
        Session.setActiveSession(null);
        EngineStub.clear();
        FBAgent.sharedManager().doFacebookState();
        waitForNotification("notification.facebook.didlogin", 1);

        FBAgent.sharedManager().doFacebookLogout();
        // Without a session, a permission request answers no_facebook_session. The following
        // explicit login resumes the director exactly once, so the earlier answer left nothing
        // pending.
        FBAgent.sharedManager().doRequestFacebookPermissions("email", 55);
        assertEquals("{\"result\":\"no_facebook_session\"}", EngineStub.answer(55));
        EngineStub.clear();
        login();
        assertEquals(1, EngineStub.calls("resumeDirector").size());
    }

    /** Stores the invite prompt's counters as an earlier session left them and loads them. */
    private SharedPreferences relaunch(long reminderAgo) {
        SharedPreferences settings = game.getSharedPreferences(game.getPackageName(), Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // FBINVITE counters start with one significant event, a reminder two days old, and neither
        // an invite nor a decline recorded.
        settings.edit().putLong("FBINVITE_FIRST_USE_DATE", now - 1000).putLong("FBINVITE_REMINDER_REQUEST_DATE", now - reminderAgo)
                .putInt("FBINVITE_SIG_EVENT_COUNT", 1).putInt("FBINVITE_CURRENT_VERSION", 1)
                .putBoolean("FBINVITE_RATED_CURRENT_VERSION", false).putBoolean("FBINVITE_DECLINED_TO_RATE", false).commit();
        // initialize runs after the commit so FacebookHelper loads the seeded counters.
        FacebookHelper.sharedManager().initialize(game);
        return settings;
    }

    private static void click(int button) {
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        ((Button) prompt.findViewById(button)).performClick();
        assertFalse(prompt.isShowing());
    }

    @Test
    public void theInvitePromptOpensTheInviteDialogAndRemembersLaterAndNoThanks() throws Exception {
        login();
        relaunch(2 * 86400000L);
        // An event passed false shows nothing; after reseeding, an event passed true shows the
        // prompt, reusing the rating layout's button ids.
        FacebookHelper.sharedManager().userDidSignificantEvent(false);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        relaunch(2 * 86400000L);
        FacebookHelper.sharedManager().userDidSignificantEvent(true);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals("Invite friends", ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.appirater_rate_button)).getText().toString());
        // Later resets the reminder, so the next event in this session shows no prompt.
        click(R.id.appirater_rate_later_button);
        FacebookHelper.sharedManager().userDidSignificantEvent(true);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        SharedPreferences settings = relaunch(2 * 86400000L);
        FacebookHelper.sharedManager().userDidSignificantEvent(true);
        // The invite button opens the invite dialog only after the main looper runs, and it marks
        // the invite as done.
        click(R.id.appirater_rate_button);
        testutil.Loopers.idleFor(0);
        assertEquals("Come and play with me!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        assertTrue(settings.getBoolean("FBINVITE_RATED_CURRENT_VERSION", false));

        relaunch(2 * 86400000L);
        FacebookHelper.sharedManager().userDidSignificantEvent(true);
        // No thanks records the decline, after which further events show no dialog.
        click(R.id.appirater_cancel_button);
        assertTrue(settings.getBoolean("FBINVITE_DECLINED_TO_RATE", false));
        int shown = ShadowDialog.getShownDialogs().size();
        FacebookHelper.sharedManager().userDidSignificantEvent(true);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
