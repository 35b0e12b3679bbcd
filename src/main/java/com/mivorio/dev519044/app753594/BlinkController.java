package com.mivorio.dev519044.app753594;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second from start() until stop(). */
final class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        public void run() {
            tick.run();
            // Re-posting from inside the run keeps the tick going until stop() removes the pending
            // post.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** A second start while running changes nothing. */
    void start() {
        if (!running) {
            running = true;
            // The first tick runs right away, then one every INTERVAL_MS.
            handler.post(loop);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
