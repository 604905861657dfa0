package testutil;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Drives Robolectric's paused main looper while background threads (AsyncTasks, servers, the
 * GL thread) do real work.
 */
public final class Loopers {
    private Loopers() {
    }

    /** Runs the main looper, advancing its clock 100 ms a step, until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is in wall-clock time, while the looper's clock moves 100 ms a step.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The sleep gives background threads real time to work between steps of the looper.
            Thread.sleep(10);
        }
    }

    /** Runs the main looper for the given time of its clock. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
