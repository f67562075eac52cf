package com.telmerex.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Time helpers.
 */
public final class TimeUtils {

    private static final Pattern TIME = Pattern.compile("\\s*(\\d+)\\s*(s|sec|m|min|h|hour|hours)?\\s*");

    private TimeUtils() {
    }

    /**
     * Converts a time given in seconds ("30s", or a plain number), minutes ("10m", "10min") or hours ("24h") to
     * milliseconds.
     *
     * @return the time in milliseconds, or -1 when the value is not such a time
     */
    public static long convertTimeToMs(String time) {
        Matcher matcher = time == null ? null : TIME.matcher(time.toLowerCase());
        if (matcher == null || !matcher.matches()) {
            return -1;
        }
        long value = Long.parseLong(matcher.group(1));
        String unit = matcher.group(2) == null ? "s" : matcher.group(2);
        if (unit.startsWith("h")) {
            return value * 3600000L;
        }
        return unit.startsWith("m") ? value * 60000L : value * 1000L;
    }
}
