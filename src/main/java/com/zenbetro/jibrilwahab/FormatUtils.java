/*
 * Turns a millisecond count into the minutes-and-seconds text shown for playback times.
 */
package com.zenbetro.jibrilwahab;

import java.util.Locale;

final class FormatUtils {
    private FormatUtils() {
    }

    /**
     * Formats a playback time as minutes and seconds, "m:ss": 0 gives "0:00", 75000 gives "1:15".
     * Minutes are not wrapped into hours. Callers show -1 (no time) as "0:00" themselves.
     */
    static String formatTime(int millis) {
        // Integer division drops the leftover milliseconds, so 75999 also gives "1:15".
        int totalSeconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60);
    }
}
