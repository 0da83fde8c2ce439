package com.pelvitia.app;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every delayMillis while running. The owner starts it by posting tick and setting
 * running; stop removes the pending tick.
 */
final class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long delayMillis = 500L;
    boolean running;
    final Runnable tick;

    Blinker(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                // The tick reposts itself only while running is set, so clearing running or
                // removing the pending tick ends the loop.
                if (running) {
                    action.run();
                    handler.postDelayed(this, delayMillis);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
