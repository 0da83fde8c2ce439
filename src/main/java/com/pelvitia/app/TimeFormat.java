package com.pelvitia.app;

import java.util.Locale;

final class TimeFormat {
    private TimeFormat() {
    }

    /** Formats milliseconds as minutes and seconds, for example 83000 as "1:23". */
    static String format(int millis) {
        // Negative times show as 0:00, and minutes are not carried into hours: 3723000 gives
        // "62:03".
        int seconds = Math.max(millis, 0) / 1000;
        // Locale.US keeps the digits ASCII whatever the device's language.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
