package com.tellenix.eldorado;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the game as the Android host would (create, start, resume) and prints what the engine
 * stand-in received. Run it with: mvn -q test -Dtest=GameStartExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameStartExample {
    @Test
    public void startTheGame() throws Exception {
        EngineStub.clear();
        eldorado game = Robolectric.buildActivity(eldorado.class).create().start().resume().visible().get();
        // This runs the tasks the start-up posted to the main looper. The sleep then gives
        // background work time to reach EngineStub before printing.
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);

        System.out.println("Started " + game.getClass().getName() + ", resumed: " + EldoradoApplication.isInForeground);
        System.out.println("The engine received:");
        System.out.println(EngineStub.calls());
    }
}
