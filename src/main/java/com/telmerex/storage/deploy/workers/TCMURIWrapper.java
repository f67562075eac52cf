/*
 * Copies a TCMURI's publication id, item type, item id and version into serializable int fields
 * with getters and setters. getTCMURI builds a new TCMURI from those fields.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.util.TCMURI;

import java.io.Serializable;

public class TCMURIWrapper implements Serializable {

    private static final long serialVersionUID = -2901015295516648325L;

    private int itemType;
    private int itemId;
    private int pubId;
    private int version;

    TCMURIWrapper(TCMURI uri) {

        this.pubId = uri.getPublicationId();
        this.itemType = uri.getItemType();
        this.itemId = uri.getItemId();
        this.version = uri.getVersion();

    }

    TCMURI getTCMURI() {
        // The TCMURI constructor takes publication, item id, item type and version in that order,
        // unlike the field order. Swapping the two middle arguments would switch id and type.
        return new TCMURI(
            this.pubId,
            this.itemId,
            this.itemType,
            this.version);

    }

    public int getItemType () {
        return itemType;
    }

    public void setItemType (int itemType) {
        this.itemType = itemType;
    }

    public int getItemId () {
        return itemId;
    }

    public void setItemId (int itemId) {
        this.itemId = itemId;
    }

    public int getPubId () {
        return pubId;
    }

    public void setPubId (int pubId) {
        this.pubId = pubId;
    }

    public int getVersion () {
        return version;
    }

    public void setVersion (int version) {
        this.version = version;
    }

}
