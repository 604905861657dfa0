/*
 * Starts the activity through setup and checks that the application is marked as in the
 * foreground. It also checks that the GL view runs queued events on a thread named GLThread and
 * that each shared manager shown holds this activity. Startup writes the PlayLinkInstall
 * preference once to the engine, and it can be read back through DefaultsManager. After a
 * recreate, JNIUtils points at the new instance.
 */
package com.tellenix.eldorado;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static testutil.Loopers.waitFor;

import com.tellenix.partner.FDPartnerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class EldoradoStartTest {
    @Test
    public void theGameStartsHandsItselfToEveryManagerAndRunsTheGlThread() throws Exception {
        EngineStub.clear();

        ActivityController<eldorado> controller = Robolectric.buildActivity(eldorado.class).setup();
        eldorado game = controller.get();

        assertTrue(EldoradoApplication.isInForeground);
        final AtomicReference<String> glThread = new AtomicReference<String>();
        // queueEvent runs the Runnable on the GL thread later; the AtomicReference carries the
        // thread name back safely to the test thread, which polls it.
        game.getGLView().queueEvent(new Runnable() {
            @Override
            public void run() {
                glThread.set(Thread.currentThread().getName());
            }
        });
        waitFor("GL event", () -> glThread.get() != null);
        assertTrue(glThread.get(), glThread.get().startsWith("GLThread"));
        assertSame(game, JNIUtils.sharedManager().getMainActivity());
        assertSame(game, HttpManager.sharedManager().getMainActivity());
        assertSame(game, SocketTransport.sharedManager().getMainActivity());
        assertSame(game, StoreHelper.sharedManager().getActivity());
        assertSame(game, YahooGames._activity);
        assertSame(game, FDPartnerManager.sharedManager().context.androidContext);
        // The GL view is placed inside the activity's frame layout.
        assertSame(game.getGLView().getParent(), game.getFrameLayout());
        // Exactly one defaults write is recorded during startup.
        assertEquals("[pref.yahoo_PlayLinkInstall|false]", EngineStub.calls("defaultsSetStringForKey").toString());
        assertEquals("false", DefaultsManager.getAppString("pref.yahoo_PlayLinkInstall", ""));

        // a rotation recreates the activity; the process goes on
        eldorado rotated = controller.recreate().get();
        assertSame(rotated, JNIUtils.sharedManager().getMainActivity());
    }
}
