package com.telmerex.storage.undo.util;

import com.telmerex.util.TCMURI;

/**
 * This class is the same with the native TCMURI class except of the toString method,
 * which drops a trailing item type of 16 from the uri.
 */

public class TCMURINoType extends TCMURI {


    public TCMURINoType(int publicationId, int itemId, int itemTypeId, int versionNumber) {
        super(publicationId, itemId, itemTypeId, versionNumber);
    }

    @Override
    public String toString() {
        String value = super.toString();
        // Only a literal "-16" at the very end is cut, at the last hyphen. A value ending in
        // "-160" or "16" without a hyphen is returned unchanged.
        if (value.endsWith("-16")) {
            int index = value.lastIndexOf("-");
            value = value.substring(0, index);
        }
        return value;
    }
}
