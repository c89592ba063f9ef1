/*
 * Exercises four task types from com.bravotra.sdk.task with one shared counter, so each assertion
 * counts how often a task's work ran. The periodic test uses the paused main looper, where idleFor
 * advances the clock and runs exactly the posts that have come due.
 */
package com.bravotra.sdk.task;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;

import com.bravotra.sdk.settings.SdkSettings;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    Context context = RuntimeEnvironment.getApplication();
    AtomicInteger calls = new AtomicInteger();
    /**
     * Returns the new count, so each call the task makes adds exactly one.
     */
    Callable<Integer> counter = calls::incrementAndGet;

    /**
     * Each call builds a fresh task around default SdkSettings; the given field name alone decides
     * whether doWork runs.
     */
    FieldCheckTask fieldCheck(String fieldName) {
        return new FieldCheckTask(context, new SdkSettings(), fieldName) {
            @Override
            public void doWork() {
                calls.incrementAndGet();
            }
        };
    }

    @Test
    public void fieldCheckTaskRunsOnlyForDeclaredSetting() {
        fieldCheck("autoplay").run();
        assertEquals(1, calls.get());
        // An undeclared name skips the work, so the count stays at 1.
        fieldCheck("noSuchSetting").run();
        assertEquals(1, calls.get());
    }

    @Test
    public void guardedRunnableSwallowsWhatItsWorkThrows() {
        // Passes as long as run() returns instead of rethrowing.
        new GuardedRunnable(context) {
            @Override
            public void doWork() {
                throw new IllegalStateException("work failed");
            }
        }.run();
    }

    @Test
    public void cancellableTaskCallsUnlessCancelledFirst() {
        // Cancelled before it runs, the task must neither call the Callable nor report itself
        // called.
        CancellableTask cancelled = new CancellableTask(context, counter);
        cancelled.cancel();
        cancelled.run();
        assertFalse(cancelled.isCalled());
        assertEquals(0, calls.get());

        CancellableTask task = new CancellableTask(context, counter);
        task.run();
        assertTrue(task.isCalled());
        assertEquals(1, calls.get());
    }

    @Test
    public void periodicTaskCallsEachIntervalUntilStopped() {
        PeriodicTask task = new PeriodicTask(context, new Handler(getMainLooper()), 100, counter);
        task.start();
        // With a 100 ms interval nothing is due at 99 ms; after 300 ms in all, the calls at 100,
        // 200 and 300 give 3.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(0, calls.get());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(201));
        assertEquals(3, calls.get());
        // Restarted within the interval, it keeps one chain.
        task.stop();
        // Stopped and started at the same instant: one more interval adds exactly one call (4), so
        // no second chain was left queued.
        task.start();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(4, calls.get());
        task.stop();
        // After stop, 500 ms pass with no further call.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(4, calls.get());
    }
}
