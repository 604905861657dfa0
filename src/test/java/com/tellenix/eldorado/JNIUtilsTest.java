/*
 * Checks the static JNIUtils calls the engine makes for device and app facts, hashing, downloads,
 * crash reports, logging, sharing and the Lua bridge, plus the IGTempFolder and IGDocsFolder file
 * helpers. Setup clears EngineStub, mounts external storage and stores ANDROID_ID "a1b2c3" before
 * building the activity, so id-derived values in these tests start from that string. Calls back
 * into the engine are read from EngineStub's per-name call lists, each entry being that call's
 * arguments joined with '|'.
 */
package com.tellenix.eldorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.Loopers.waitFor;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class JNIUtilsTest {
    private eldorado game;

    @Before
    public void startGame() {
        EngineStub.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Written before the activity is built; the device-id test shows that the id, once
        // derived, stays even after this setting changes.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        game = Robolectric.buildActivity(eldorado.class).setup().get();
    }

    @Test
    public void theEngineReadsTheDeviceAndAppFacts() {
        assertEquals("1.0.0.1 (1)", JNIUtils.getAppVersionString());
        assertEquals("1.0.0.1", JNIUtils.getAppVersionNameString());
        assertEquals("1", JNIUtils.getAppVersionCodeString());
        assertEquals("Eldorado", JNIUtils.getAppName());
        assertEquals(Build.VERSION.RELEASE, JNIUtils.getOSVersion());
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, JNIUtils.androidGetDeviceModel());
        assertEquals("en", JNIUtils.androidGetLanguage());
        assertFalse(JNIUtils.isTablet());
        assertEquals(1.0f, JNIUtils.getDisplayDensity(), 0f);
        assertEquals("a1b2c3", JNIUtils.androidGetAndroidID());
        assertEquals("", JNIUtils.androidGetODIN1());
        assertTrue(JNIUtils.androidIsPushEnabled());
        // The temporary path is the temp cache directory with a trailing slash.
        assertEquals(IGTempFolder.sharedManager().getCacheDir() + "/", JNIUtils.getTemporaryPath());

        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setMacAddress("0a:1b:2c:3d:4e:5f");
        shadowOf((WifiManager) game.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        // The MAC address set in lower case comes back in upper case.
        assertEquals("0A:1B:2C:3D:4E:5F", JNIUtils.getWIFIMacAddress());
        shadowOf((TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        assertEquals("356938035643809", JNIUtils.androidGetIMEI());

        EngineStub.set("http_server", "games.test");
        assertEquals("https://games.test/api/lobby/", JNIUtils.getBaseRequestURL("/api/lobby/"));
        EngineStub.set("http_server", "http://127.0.0.1:8080");
        assertEquals("http://127.0.0.1:8080", JNIUtils.getBaseHttpServerAddress());
    }

    @Test
    public void theDeviceIdStaysUntilItIsResetAndHashesCoverEveryByte() {
        String deviceId = JNIUtils.getDeviceID();
        // The device id is the name-based (version 3) UUID of the ANDROID_ID's UTF-8 bytes.
        // Changing the setting leaves it cached until androidResetDeviceHash derives it again from
        // the new value.
        assertEquals(UUID.nameUUIDFromBytes("a1b2c3".getBytes(StandardCharsets.UTF_8)).toString(), deviceId);
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "d4e5f6");
        assertEquals(deviceId, JNIUtils.getDeviceID());
        JNIUtils.androidResetDeviceHash();
        assertEquals(UUID.nameUUIDFromBytes("d4e5f6".getBytes(StandardCharsets.UTF_8)).toString(), JNIUtils.getDeviceID());

        // Digests are lowercase hex of the UTF-8 bytes. The accented input checks multi-byte
        // characters, and "card4" checks that a digest beginning with 0a keeps its leading zero,
        // so all 32 digits are present.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", JNIUtils.getMD5HashString("abc"));
        assertEquals("deaf6a1e9612a4d8c221e68ee23d58d2", JNIUtils.getMD5HashString("\u00e9t\u00e9"));
        assertEquals("0a605956ca2e1738eea1dedcbacdf81c", JNIUtils.getMD5HashString("card4"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", JNIUtils.getSHA1HashString("abc"));
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", JNIUtils.getSHA256HashString("abc"));
    }

    @Test
    public void aBinaryDownloadIsSavedAndHashedWhileTextIsRefused() throws Exception {
        String closed;
        try (GameServer server = new GameServer()) {
            closed = server.url("/felt.png");
            File target = new File(game.getFilesDir(), "skins/felt.png");
            server.reply(200, "image/png", "abc".getBytes(StandardCharsets.UTF_8));
            // A binary content type is saved, with the skins folder created on the way, and the
            // call returns true. The file's MD5 then equals the digest of "abc".
            assertTrue(JNIUtils.downloadContentsFrom(server.url("/felt.png"), target.getPath()));
            assertEquals("abc", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
            assertEquals("900150983cd24fb0d6963f7d28e17f72", JNIUtils.androidGetFileMd5(target.getPath()));

            // A text reply is refused and nothing is written, so the MD5 of the absent file is the
            // empty string.
            server.reply(200, "<html>");
            assertFalse(JNIUtils.downloadContentsFrom(server.url("/page"), new File(game.getFilesDir(), "page").getPath()));
            assertEquals("", JNIUtils.androidGetFileMd5(new File(game.getFilesDir(), "page").getPath()));
        }
        // Once the server is closed, the download fails and returns false rather than throwing.
        assertFalse(JNIUtils.downloadContentsFrom(closed, new File(game.getFilesDir(), "gone").getPath()));
    }

    @Test
    public void theTempFolderKeepsItsNewestFilesOnceItHoldsMoreThanForty() throws Exception {
        File cache = IGTempFolder.sharedManager().getCacheDir();
        // The cache is emptied first so that the counts below cover only these files.
        for (File old : cache.listFiles()) {
            old.delete();
        }
        for (int i = 0; i < 41; i++) {
            String path = IGTempFolder.sharedManager().writeFile("f" + i, new byte[] {(byte) i});
            // Modification times rise with the index, making f0 the oldest and f40 the newest.
            new File(path).setLastModified(1000000L * (i + 1));
        }
        IGTempFolder.sharedManager().cleanupDirIfNeeded();
        String[] left = cache.list();
        Arrays.sort(left);
        // With 41 files, above forty, cleanup keeps the 21 newest, f20 to f40.
        assertEquals(21, left.length);
        for (int i = 20; i < 41; i++) {
            assertTrue("f" + i, new File(cache, "f" + i).exists());
        }
        // Deleting one file and writing another leaves 21, under the limit, so the second cleanup
        // removes nothing.
        new File(cache, "f40").delete();
        IGTempFolder.sharedManager().writeFile("f41", new byte[0]);
        IGTempFolder.sharedManager().cleanupDirIfNeeded();
        assertEquals(21, cache.list().length);
        // IGDocsFolder.writeFile returns the absolute path of the file it wrote.
        assertEquals(IGDocsFolder.sharedManager().writeFile(new File(game.getFilesDir(), "d").getPath(), new byte[1]),
                new File(game.getFilesDir(), "d").getAbsolutePath());
    }

    @Test
    public void aStoredCrashIsReportedOnce() throws Exception {
        // An uncaught exception on another thread is stored, then read back by the next call.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("dealer lost");
        });
        crashing.start();
        crashing.join();
        // Only the reason is form-encoded (':' as %3A, spaces as +). app_version, model and
        // os_version keep their spaces, and odin is empty here.
        assertEquals("reason=java.lang.IllegalStateException%3A+dealer+lost&android_id=a1b2c3&app_version=1.0.0.1 (1)&model="
                + Build.MANUFACTURER + " " + Build.MODEL + "&os_version=" + Build.VERSION.RELEASE + "&odin=",
                JNIUtils.androidGetCrashInformationAndClear());
        // Reading clears the stored crash, so a second call gets the empty string.
        assertEquals("", JNIUtils.androidGetCrashInformationAndClear());
    }

    @Test
    public void logLevelsFilterTheLogAndErrorsReachTheEngine() throws Exception {
        // At level 4 a level-4 line is kept out of the file and a level-5 line is written. A
        // level-6 error is also sent to the engine as an android_error log with its source
        // location.
        IGLog.setLogLevel(4);
        IGLog.log(4, "an info line");
        IGLog.log(5, "a warning line");
        IGLog.log(6, "an error line");
        // The builder joins its fields as a query string, adds is_c=0 and appends the args, which
        // already start with '&'.
        new SplunkLog().setLog("iap").setMessage("bought").setErrorCode(3).setArgs("&sku=chips").dispatch();
        IGLog.setLogLevel(7);

        String log = new String(Files.readAllBytes(new File(IGLog.getCurrentLogFile()).toPath()), StandardCharsets.UTF_8);
        assertFalse(log.contains("an info line"));
        assertTrue(log.contains("a warning line"));
        assertEquals(1, EngineStub.calls("logSplunk").size());
        assertTrue(EngineStub.calls("logSplunk").get(0), EngineStub.calls("logSplunk").get(0).matches("log\\|android_error\\|IGLog.java:\\d+, an error line"));
        assertEquals("[log=iap&message=bought&error_code=3&is_c=0&sku=chips]", EngineStub.calls("logSplunkStringDict").toString());
    }

    @Test
    public void shareCopiesTheImageAndOpensTheChooserOrAnswersWithTheError() throws Exception {
        File image = new File(game.getCacheDir(), "shot.png");
        Files.write(image.toPath(), new byte[] {1, 2, 3});
        // The image is copied to a fixed file name and offered through a chooser that wraps an
        // ACTION_SEND carrying the text and the copy as stream.
        JNIUtils.androidShare(image.getPath(), "Big win", "Look", "Poker", "Share with", 12);

        Intent chooser = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Big win", send.getStringExtra(Intent.EXTRA_TEXT));
        Uri copy = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(3, new File(copy.getPath()).length());
        assertEquals("FreshDeckPokerScreenshot.png", copy.getLastPathSegment());

        // A missing image is answered asynchronously on Lua handler 13 with
        // error_failed_to_write_image.
        JNIUtils.androidShare("/no/such/shot.png", "Big win", "Look", "Poker", "Share with", 13);
        waitFor("the error", () -> !EngineStub.calls("sendCallLuaHandlerWithString").isEmpty());
        assertEquals("[13|error_failed_to_write_image]", EngineStub.calls("sendCallLuaHandlerWithString").toString());
    }

    @Test
    public void theBackKeyAndTheLuaBridgeReachTheEngine() throws Exception {
        // Back is not handled at once: the engine gets back_pressed, and only its confirmation
        // moves the task to the back.
        game.onBackPressed();
        waitFor("the back key", () -> !EngineStub.calls("callLuaHandlerNative").isEmpty());
        assertEquals("[back_pressed|]", EngineStub.calls("callLuaHandlerNative").toString());
        JNIUtils.androidKeycodeBackPressConfirmed();
        assertTrue(shadowOf(game).isTaskMovedToBack());

        JNIUtils.postNotification("notification.table.joined", "7");
        JNIUtils.callLuaHandlerWithString(21, "{\"ok\":1}");
        JNIUtils.callLuaHandleCommand("refresh", "lobby");
        game.onLowMemory();
        // The purge is waited for last, and the assertions after it take the earlier bridge calls
        // as already delivered.
        waitFor("the purge", () -> !EngineStub.calls("directorPurgeCachedData").isEmpty());
        assertEquals("[notification.table.joined|7]", EngineStub.calls("onPostNotification").toString());
        assertEquals("[21|{\"ok\":1}]", EngineStub.calls("sendCallLuaHandlerWithString").toString());
        assertEquals("[back_pressed|, refresh|lobby]", EngineStub.calls("callLuaHandlerNative").toString());
    }
}
