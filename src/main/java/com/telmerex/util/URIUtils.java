package com.telmerex.util;

import java.text.ParseException;

/**
 * URI helpers.
 */
public final class URIUtils {

    private URIUtils() {
    }

    /**
     * @return the name with every character that is not a letter, digit, '.', '-' or '_' replaced by '_'
     */
    public static String createFileSafeName(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    public static String createFileSafeName(TCMURI uri) {
        return createFileSafeName(uri.toString());
    }

    /**
     * Parses a TCM URI from a string that may carry other text around it.
     */
    public static TCMURI createTCMURI(String value) throws ParseException {
        int start = value.indexOf("tcm");
        if (start < 0) {
            throw new ParseException("No TCM URI in " + value, 0);
        }
        return new TCMURI(value.substring(start).replaceFirst("^tcm[^0-9]*", "tcm:"));
    }
}
