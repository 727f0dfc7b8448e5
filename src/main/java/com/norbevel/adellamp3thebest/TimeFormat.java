package com.norbevel.adellamp3thebest;

/**
 * Track time text for the time_current and time_total views.
 */
final class TimeFormat {
    private TimeFormat() {
    }

    /**
     * Milliseconds as minutes:seconds, or hours:minutes:seconds from one hour on; 61000 gives
     * "1:01". A negative time reads 0:00.
     */
    static String format(int millis) {
        final int totalSeconds = Math.max(millis, 0) / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;
        return hours > 0 ? String.format("%d:%02d:%02d", hours, minutes, seconds)
                : String.format("%d:%02d", minutes, seconds);
    }
}
