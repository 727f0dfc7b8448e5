package com.norbevel.adellamp3thebest;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task every half second on the main thread between start and stop; the screens use it
 * to blink the time of a paused track.
 */
final class BlinkScheduler {
    static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    BlinkScheduler(Runnable task) {
        this.task = task;
    }

    /** A second start while running changes nothing. */
    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
