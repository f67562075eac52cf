/*
 * Holds and parses a content-manager item address made of publication id, item id, item type and
 * version. Parsing accepts two or three dash-separated numbers after the prefix, plus an optional
 * trailing v-version, and defaults the type to 16 and the version to 0. Equality and hashing go
 * through toString, which always prints the type and prints the version only when it is positive.
 */
package com.telmerex.util;

import java.io.Serializable;
import java.text.ParseException;

/**
 * The URI of an item in the content manager: {@code tcm:<publication>-<item>[-<type>][-v<version>]}.
 * The type is 16 (component) when it is not given.
 */
public class TCMURI implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final int COMPONENT = 16;

    private final int publicationId;

    private final int itemId;

    private final int itemType;

    private final int version;

    public TCMURI(int publicationId, int itemId, int itemType, int version) {
        this.publicationId = publicationId;
        this.itemId = itemId;
        this.itemType = itemType;
        this.version = version;
    }

    public TCMURI(String uri) throws ParseException {
        if (uri == null || !uri.startsWith("tcm:")) {
            throw new ParseException("Not a TCM URI: " + uri, 0);
        }
        String[] parts = uri.substring(4).split("-");
        int count = parts.length;
        try {
            // The version is taken only when there are at least three parts and the last starts
            // with v; --count then drops it before the range check. Example: tcm:5-123-64-v2 gives
            // version 2 and type 64, while tcm:5-123-v3 gives version 3 and type 16.
            this.version = count > 2 && parts[count - 1].startsWith("v") ? Integer.parseInt(parts[--count].substring(1)) : 0;
            if (count < 2 || count > 3) {
                throw new ParseException("Not a TCM URI: " + uri, 4);
            }
            this.publicationId = Integer.parseInt(parts[0]);
            this.itemId = Integer.parseInt(parts[1]);
            // Two parts mean no type was given.
            this.itemType = count == 3 ? Integer.parseInt(parts[2]) : COMPONENT;
        } catch (NumberFormatException e) {
            throw new ParseException("Not a TCM URI: " + uri, 4);
        }
    }

    public int getPublicationId() {
        return publicationId;
    }

    public int getItemId() {
        return itemId;
    }

    public int getItemType() {
        return itemType;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof TCMURI && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        // Because the type always prints, tcm:5-123 and tcm:5-123-16 print the same and so compare
        // equal.
        return "tcm:" + publicationId + "-" + itemId + "-" + itemType + (version > 0 ? "-v" + version : "");
    }
}
