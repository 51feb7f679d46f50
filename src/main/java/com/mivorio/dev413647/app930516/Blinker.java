package com.mivorio.dev413647.app930516;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at once and then every INTERVAL_MS, from start() until stop().
 */
final class Blinker {
    static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    Blinker(Runnable task) {
        this.task = task;
    }

    /** Restarts the ticks when already running, so there is only ever one chain. */
    void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
