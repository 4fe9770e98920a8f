/*
 * Runs a task every 500 ms on the main looper between start and stop; each tick runs the task and
 * then reposts itself only while running is still set.
 */
package com.lorvedex.maherzain;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every half second on the main thread until stopped, for a blinking display.
 */
public class Blinker {
    private static final long INTERVAL_MILLIS = 500;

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

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // The guard stops a second start from posting a second chain of ticks, which would run the
        // task twice per interval.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
