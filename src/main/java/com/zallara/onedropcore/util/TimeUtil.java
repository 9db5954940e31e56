package com.zallara.onedropcore.util;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public final class TimeUtil {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Static helpers only; the private constructor blocks instances.
     */
    private TimeUtil() {}

    /**
     * Formats epoch milliseconds as the server's local date and time, e.g. "2026-12-18 14:05:09".
     */
    public static String format(long epochMillis) {
        return FORMAT.format(Instant.ofEpochMilli(epochMillis).atZone(ZoneId.systemDefault()));
    }
}
