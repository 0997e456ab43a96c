package com.mivorio.dev726603.app866499;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step on the main thread every half second between start() and stop(); the screens
 * use it to flash the current time while playback runs, and a pause stops it.
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            blink.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable blink) {
        this.blink = blink;
    }

    /** Starts blinking, or restarts it when already running. */
    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
