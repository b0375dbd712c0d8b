package com.allefen.atifaslam;

import java.util.Locale;

/** Playback times as text. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** {@code m:ss}, or {@code h:mm:ss} from one hour; negative times give "0:00". */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
