package com.telmerex.util;

/**
 * String helpers.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /**
     * @return the value, or the empty string for null
     */
    public static String normalizeString(String value) {
        return value == null ? "" : value;
    }

    /**
     * Compares two strings, taking null and the empty string as equal.
     */
    public static boolean stringEquals(String first, String second) {
        return normalizeString(first).equals(normalizeString(second));
    }

    /**
     * Compares two strings ignoring case, taking null and the empty string as equal.
     */
    public static boolean stringEqualsIgnoreCase(String first, String second) {
        return normalizeString(first).equalsIgnoreCase(normalizeString(second));
    }

    /**
     * Joins the parts of a metadata path with the file separator, without doubling separators between them.
     */
    public static String joinMetaPaths(String... parts) {
        StringBuilder path = new StringBuilder();
        for (String part : parts) {
            if (isEmpty(part)) {
                continue;
            }
            String trimmed = part.replace('\\', '/');
            if (path.length() > 0) {
                while (trimmed.startsWith("/")) {
                    trimmed = trimmed.substring(1);
                }
                if (path.charAt(path.length() - 1) != '/') {
                    path.append('/');
                }
            }
            path.append(trimmed);
        }
        return path.toString().replace('/', java.io.File.separatorChar);
    }
}
