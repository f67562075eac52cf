/* Stand-in for the SDL delivery configuration library: small condition helpers. */
package com.sdl.delivery.configuration.utils;

/**
 * Null and emptiness checks.
 */
public final class ConditionUtil {

    private ConditionUtil() {
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
