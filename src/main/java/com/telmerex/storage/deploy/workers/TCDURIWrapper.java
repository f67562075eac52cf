/*
 * Holds the parts of a TCDURI as plain serializable fields and builds a new TCDURI from them on
 * demand. Workers store these wrappers in place of TCDURI; the defaults are -1 and an empty
 * variant.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.util.TCDURI;

import java.io.Serializable;

public class TCDURIWrapper implements Serializable {

    private static final long serialVersionUID = 451557026354357367L;

    private int publicationId = -1;
    private long itemType = -1;
    protected long[] itemIds = null;
    private String variantId = "";

    public TCDURIWrapper(TCDURI uri) {

        this.publicationId = uri.getPublicationId();
        this.itemType = uri.getItemType();
        // Keeps the whole composite id array, not only the first id.
        this.itemIds = uri.getCompositeItemId();
        this.variantId = uri.getVariantId();
    }

    TCDURI getTCDURI() {

        return new TCDURI(this.publicationId, this.itemType, this.itemIds, this.variantId);
    }

    int getPublicationId() {
        return publicationId;
    }

    long getItemType() {
        return itemType;
    }

    /**
     * Returns the first entry of the composite id, or -1 when the array is null.
     */
    long getItemId() {
        if (itemIds != null) {
            return itemIds[0];
        }
        return -1;
    }

    String getVariantId() {
        return variantId;
    }

}
