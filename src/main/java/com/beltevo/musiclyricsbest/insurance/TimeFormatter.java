/*
 * Turns a millisecond count into a clock-style string for display, using Locale.US so the digits
 * never depend on the device locale.
 */
package com.beltevo.musiclyricsbest.insurance;

import java.util.Locale;

public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour on. For example, 0 gives "0:00",
     * 61000 gives "1:01" and 3723000 gives "1:02:03".
     */
    public static String format(int millis)
    {
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        // The % 60 drops whole hours: 3723000 ms is 3723 s, and 3723 / 60 = 62 minutes, which
        // gives 62 % 60 = 2.
        int minutes = (seconds / 60) % 60;
        seconds = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
