/*
 * Checks two screen helpers under Robolectric's paused main looper: TimeFormatter.format turns
 * milliseconds into m:ss or h:mm:ss text, and BlinkTimer calls its Runnable on the main looper as
 * simulated time is advanced with idleFor.
 */
package com.mivorio.dev452380.app450189;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {

    @Test
    public void formatsTimesAsMinutesThenHours() {
        assertEquals("0:00", TimeFormatter.format(0));
        // Negative input is expected to clamp to "0:00"; 59999 ms truncates to 0:59, and 3661000
        // ms (1 h 1 min 1 s) gains an hour field.
        assertEquals("0:00", TimeFormatter.format(-1));
        assertEquals("0:59", TimeFormatter.format(59999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:01:01", TimeFormatter.format(3661000));
    }

    @Test
    public void blinkTimerTicksOnlyWhileStarted() {
        final AtomicInteger ticks = new AtomicInteger();
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                ticks.incrementAndGet();
            }
        });
        timer.start();
        idle(1000);
        // The timer is expected to tick twice per simulated second.
        assertEquals(2, ticks.get());
        timer.start();  // again, as the screens do: still one loop
        idle(1000);
        // Two more ticks, not four, so the second start left a single loop.
        assertEquals(4, ticks.get());
        timer.stop();
        idle(2000);
        // No ticks after stop, however long the looper runs.
        assertEquals(4, ticks.get());
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
