/*
 * Checks local notifications and push messages, from scheduling or receipt through to the engine's
 * pn_received call. Local notifications arrive as JSON, are scheduled as alarms when the activity
 * pauses and are cancelled when it resumes. A fired alarm shows a notification whose tap reaches
 * the running activity through newIntent. Push messages go through the GCM intent service: while
 * the game is resumed they reach the engine directly, and with no activity they become a
 * notification whose tap starts a new activity.
 */
package com.tellenix.eldorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Loopers.waitFor;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Application app;
    /**
     * Kept so that tests can pause, resume and deliver new intents to the same activity.
     */
    private ActivityController<eldorado> controller;

    @Before
    public void startGame() {
        EngineStub.clear();
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(eldorado.class).setup();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private Notification latestNotification() {
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // The most recently shown notification; this fails if none has been shown.
        return shown.get(shown.size() - 1);
    }

    /** Taps the notification: its intent reaches the running game. */
    private void tap(Notification notification) throws Exception {
        // Sending the content intent only records an activity start, so the started intent is
        // taken from the application and delivered to the existing activity as a new intent.
        notification.contentIntent.send();
        Intent started = shadowOf(app).getNextStartedActivity();
        controller.newIntent(started);
    }

    private void receivePush(String alert, String extra) {
        // extra may be null; the second push test shows a null extra arriving as an empty object.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("alert", alert).putExtra("extra", extra);
        Robolectric.buildService(com.tellenix.eldorado.sku2.GCMIntentService.class, message).create().startCommand(0, 1);
    }

    @Test
    public void localNotificationsAreScheduledWhileTheGameIsAwayAndTheirTapReachesTheEngine() throws Exception {
        // Two definitions, of 2 and 24 hours, each with one item; __NAME__ is filled from
        // pref.fb_firstname.
        JNIUtils.androidSetLocalNotifications("{\"defs\":[{\"period\":2,\"items\":[{\"body\":\"__NAME__, chips!\",\"action\":\"bonus\",\"tracking_code\":\"t2h\"}]},"
                + "{\"period\":24,\"items\":[{\"body\":\"Come back, __NAME__\",\"action\":\"lobby\",\"tracking_code\":\"t1d\"}]}]}");
        DefaultsManager.setAppString("pref.fb_firstname", "Ana$");
        long before = System.currentTimeMillis();
        controller.pause();
        // Pausing schedules one alarm per definition and records both ids in the comma-separated
        // registry.
        assertEquals(2, alarms().size());
        assertEquals(2, DefaultsManager.getAppString("localnotifs.id_registry", "").split(",").length);
        // The 2-hour alarm fires 7,200,000 ms after the pause, with up to 5 s allowed for the time
        // between reading the clock and scheduling.
        long inTwoHours = alarms().get(0).triggerAtTime - before;
        assertTrue(String.valueOf(inTwoHours), inTwoHours >= 7200000L && inTwoHours < 7205000L);

        controller.resume();
        // Resuming cancels every scheduled alarm and empties the registry.
        assertEquals(0, alarms().size());
        assertEquals("", DefaultsManager.getAppString("localnotifs.id_registry", ""));

        controller.pause();
        alarms().get(0).operation.send();
        testutil.Loopers.idleFor(0);
        Notification notification = latestNotification();
        // The '$' in the name comes through literally, which a regex replacement string would
        // instead read as a group reference.
        assertEquals("Ana$, chips!", shadowOf(notification).getContentText());

        controller.resume();
        tap(notification);
        waitFor("the tap", () -> EngineStub.calls("callLuaHandlerNative").size() == 1);
        // A local tap reports the item's action and tracking code with origin local.
        assertEquals("pn_received|{\"action\":\"bonus\", \"tracking_code\":\"t2h\", \"origin\":\"local\"}",
                EngineStub.calls("callLuaHandlerNative").get(0));
    }

    @Test
    public void pushRegistersAndMessagesReachTheEngineInFrontOrThroughANotification() throws Exception {
        // The activity's setup started the registration service; running the GCM service with that
        // intent completes the registration.
        Intent registration = shadowOf(app).getNextStartedService();
        Robolectric.buildService(com.tellenix.eldorado.sku2.GCMIntentService.class, registration).create().startCommand(0, 1);
        waitFor("the device id", () -> EngineStub.calls("callLuaHandlerNative").contains("pn_device_id_ready|"));
        // The registration id is stored through the engine's defaults under pref.pn_device_id.
        assertTrue(EngineStub.calls("defaultsSetStringForKey").contains("pref.pn_device_id|" + GCMRegistrar.getRegistrationId(app)));
        assertTrue(JNIUtils.androidIsPushEnabled());

        receivePush("Your table is ready", "{\"k\":\"go_to_table\"}");
        waitFor("the message", () -> EngineStub.calls("callLuaHandlerNative").size() == 2);
        // With the activity resumed, the message goes straight to the engine as aps.alert plus the
        // extra object, with no origin.
        assertEquals("pn_received|{\"aps\":{\"alert\":\"Your table is ready\"},\"extra\":{\"k\":\"go_to_table\"}}",
                EngineStub.calls("callLuaHandlerNative").get(1));

        controller.pause();
        // as in a process that GCM started, with no activity yet
        NotificationHelper.sharedManager().setActivity(null);
        receivePush("Chips are back", null);
        waitFor("the notification", () -> {
            List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
            return !shown.isEmpty();
        });
        Notification notification = latestNotification();
        assertEquals("Chips are back", shadowOf(notification).getContentText());
        notification.contentIntent.send();
        // The tap starts a fresh activity from the notification's intent. That start delivers the
        // message with origin resume, and with an empty extra standing for the null one.
        Robolectric.buildActivity(eldorado.class, shadowOf(app).getNextStartedActivity()).setup();
        waitFor("the tap", () -> EngineStub.calls("callLuaHandlerNative").size() == 3);
        assertEquals("pn_received|{\"aps\":{\"alert\":\"Chips are back\"},\"extra\":{}, \"origin\":\"resume\"}",
                EngineStub.calls("callLuaHandlerNative").get(2));
    }
}
