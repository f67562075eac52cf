package com.telmerex.tcdl;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The document a TCDL processor produces; tags may mark named sections in it.
 */
public class OutputDocument {

    private final Map<String, Boolean> bookmarks = new LinkedHashMap<>();

    /**
     * Marks the section at the current position, as a code marker or as a markup marker.
     */
    public void setBookmark(String section, boolean useCodeMarker) {
        bookmarks.put(section, useCodeMarker);
    }
}
