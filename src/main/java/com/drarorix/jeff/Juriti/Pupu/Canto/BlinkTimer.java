package com.drarorix.jeff.Juriti.Pupu.Canto;

import android.os.Handler;
import android.os.Looper;

/*
 * Runs a task about twice a second on the main thread between start() and stop().
 */
final class BlinkTimer implements Runnable {
    private static final long INTERVAL_MS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
        handler.postDelayed(this, INTERVAL_MS);
    }
}
