/*
 * Repeats a callback on the main thread. The loop runnable runs tick and then posts itself again,
 * so one posted loop keeps running until stop() removes it. The first tick comes one full interval
 * after start(), not at once.
 */
package com.mivorio.dev452380.app450189;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every 500 ms between start() and stop(). */
class BlinkTimer {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The next tick is posted only after tick.run() has returned, so each interval counts
            // from the end of the previous tick.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a second start restarts the period instead of adding a second loop. */
    void start() {
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(loop);
    }
}
