package com.mivorio.dev455392.app990339;

import android.os.Handler;
import android.os.Looper;

/** Runs its task on the main thread every half second from start() until stop(), to blink a view. */
final class BlinkTimer implements Runnable {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        task.run();
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
