/*
 * Turns a millisecond count into clock text and drops the sub-second remainder.
 */
package com.mivorio.dev452380.app450189;

import java.util.Locale;

/** Playback positions and durations as text. */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** "m:ss" below an hour ("1:05" for 65000 ms), "h:mm:ss" from an hour up; negatives as 0. */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // 3725000 ms is 3725 s, which is 1 hour, 3725 / 60 % 60 = 2 minutes and 5 seconds,
            // giving "1:02:05". Locale.US keeps the digits ASCII.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
