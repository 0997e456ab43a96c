package com.mivorio.dev726603.app866499;

import java.util.Locale;

/** Playback times as the controls show them. */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as "m:ss": whole minutes, then seconds in two digits (75000 gives "1:15"). */
    public static String format(long millis) {
        long seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
