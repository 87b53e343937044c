package com.drarorix.jeff.Juriti.Pupu.Canto;

/*
 * Formats a time in milliseconds as m:ss, or h:mm:ss past an hour.
 */
final class TimeFormatter {

    static String format(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
