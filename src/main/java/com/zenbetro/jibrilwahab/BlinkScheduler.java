/*
 * Repeats a given Runnable on the main looper every half second until stopped. The first tick
 * comes one period after start(), not at once.
 */
package com.zenbetro.jibrilwahab;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every BLINK_PERIOD_MILLIS between start() and stop(). start()
 * while running restarts the period; stop() when stopped does nothing.
 */
final class BlinkScheduler {
    static final long BLINK_PERIOD_MILLIS = 500L;

    /**
     * The main looper is used whatever thread builds the scheduler, so ticks always run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeatingTick = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Reposted after each tick, so the period runs from the end of one tick to the next.
            handler.postDelayed(this, BLINK_PERIOD_MILLIS);
        }
    };

    BlinkScheduler(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        handler.removeCallbacks(repeatingTick);
        handler.postDelayed(repeatingTick, BLINK_PERIOD_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(repeatingTick);
    }
}
