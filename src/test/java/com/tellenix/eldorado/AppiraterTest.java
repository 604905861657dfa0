/*
 * Tests the rating prompt run by Appirater. A request from the engine shows a dialog, and its rate
 * button opens the store and marks the version as rated. Stored counters decide whether entering
 * the foreground or a significant event shows the prompt. Each test clears EngineStub and builds a
 * fresh activity. relaunch then seeds the package-named preferences and reinitializes the shared
 * manager so it reads them. Dialog counts come from ShadowDialog, which keeps every dialog shown
 * during the test, so the expected counts only ever grow.
 */
package com.tellenix.eldorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Button;
import android.widget.TextView;

import com.tellenix.eldorado.sku2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppiraterTest {
    private eldorado game;

    @Before
    public void startGame() {
        EngineStub.clear();
        game = Robolectric.buildActivity(eldorado.class).setup().get();
    }

    /** Stores the counters as an earlier session left them and starts a session with them. */
    private SharedPreferences relaunch(int uses, int events, long reminderAgo) {
        // The preferences file is named after the package, and the later assertions read the
        // manager's flags back from this same store.
        SharedPreferences settings = game.getSharedPreferences(game.getPackageName(), Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // First use is one second ago and the reminder date is reminderAgo ago, two days in both
        // tests. The version is 1, and both rated and declined are false, so only the counts and
        // the reminder's age decide whether the prompt shows.
        settings.edit().putLong("APPIRATER_FIRST_USE_DATE", now - 1000).putLong("APPIRATER_REMINDER_REQUEST_DATE", now - reminderAgo)
                .putInt("APPIRATER_USE_COUNT", uses).putInt("APPIRATER_SIG_EVENT_COUNT", events).putInt("APPIRATER_CURRENT_VERSION", 1)
                .putBoolean("APPIRATER_RATED_CURRENT_VERSION", false).putBoolean("APPIRATER_DECLINED_TO_RATE", false).commit();
        // initialize has to come after the commit so the shared manager loads these seeded values
        // rather than whatever an earlier step left.
        Appirater.sharedManager().initialize(game);
        return settings;
    }

    private static int shown() {
        return ShadowDialog.getShownDialogs().size();
    }

    /**
     * Asserts the dialog is showing before the click and gone after it, so every button checked
     * here both acts and dismisses.
     */
    private static void click(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((Button) dialog.findViewById(button)).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theEngineShowsThePromptAndRateOpensTheStore() {
        JNIUtils.showAppRatingDialog();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Rate Eldorado", shadowOf(dialog).getTitle());
        assertTrue(((TextView) dialog.findViewById(R.id.appirater_message_area)).getText().toString().startsWith("If you enjoy playing Eldorado,"));
        assertEquals("Rate Eldorado", ((Button) dialog.findViewById(R.id.appirater_rate_button)).getText().toString());

        // Rating starts a VIEW intent on the market URI for the package and persists the rated
        // flag for the current version.
        click(R.id.appirater_rate_button);
        Intent store = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.tellenix.eldorado.sku2", store.getDataString());
        assertTrue(game.getSharedPreferences(game.getPackageName(), Context.MODE_PRIVATE).getBoolean("APPIRATER_RATED_CURRENT_VERSION", false));

        // backed out of, then asked for again by a recreated game
        JNIUtils.showAppRatingDialog();
        // A back press closes the dialog without any choice, so the next request may show it
        // again.
        ShadowDialog.getLatestDialog().onBackPressed();
        eldorado recreated = Robolectric.buildActivity(eldorado.class).setup().get();
        JNIUtils.showAppRatingDialog();
        // The new dialog's context wraps the recreated activity, not the first one, so the prompt
        // follows the newest activity.
        assertSame(recreated, ((android.content.ContextWrapper) ShadowDialog.getLatestDialog().getContext()).getBaseContext());
    }

    @Test
    public void thePromptComesAfterSixUsesOrAnEventAndLaterOrCancelAreRemembered() {
        // With four stored uses, the first foreground entry makes five and shows nothing; the
        // second makes six and shows the prompt.
        relaunch(4, 0, 2 * 86400000L);
        Appirater.sharedManager().appEnteredForeground(true);
        assertEquals(0, shown());
        Appirater.sharedManager().appEnteredForeground(true);
        assertEquals(1, shown());
        // Later resets the reminder date to now, so a significant event in the same session shows
        // nothing.
        click(R.id.appirater_rate_later_button);

        Appirater.sharedManager().userDidSignificantEvent(true);
        assertEquals(1, shown());

        SharedPreferences settings = relaunch(0, 0, 2 * 86400000L);
        // A fresh launch with zero uses: an event passed false does not show the prompt, while the
        // next one passed true does.
        Appirater.sharedManager().userDidSignificantEvent(false);
        assertEquals(1, shown());
        Appirater.sharedManager().userDidSignificantEvent(true);
        assertEquals(2, shown());
        // Cancel records the decline. After that, a foreground entry still counts a use (the count
        // becomes 1) but shows no dialog.
        click(R.id.appirater_cancel_button);
        assertTrue(settings.getBoolean("APPIRATER_DECLINED_TO_RATE", false));

        Appirater.sharedManager().appEnteredForeground(true);
        assertEquals(2, shown());
        assertEquals(1, settings.getInt("APPIRATER_USE_COUNT", 0));
    }
}
