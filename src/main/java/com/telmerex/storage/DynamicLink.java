/*
 * Maps one row of dynamic links in which every column is part of the key: source publication, item
 * and type, then destination publication, item and type. A link therefore holds nothing beyond its
 * identity, so changing any field makes it a different row rather than an update of the same one.
 * getPK, equals and hashCode all use all six fields.
 */
package com.telmerex.storage;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A dynamic link from a source item to a destination item (both as publication, item id and
 * item type): the DYNAMIC_LINKS table, keyed by all six.
 */
@Entity
@Table(name = "DYNAMIC_LINKS")
public class DynamicLink extends BaseEntityImpl {

    private static final long serialVersionUID = 1L;

    private int sourcePublicationId;

    private int sourceItemId;

    private int sourceItemType;

    private int destinationPublicationId;

    private int destinationItemId;

    private int destinationItemType;

    /**
     * JPA uses this constructor to create instances, and all six ids start at 0 until set.
     */
    public DynamicLink() {
    }

    @Id
    @Column(name = "SOURCE_PUBLICATION_ID")
    public int getSourcePublicationId() {
        return sourcePublicationId;
    }

    public void setSourcePublicationId(int sourcePublicationId) {
        this.sourcePublicationId = sourcePublicationId;
    }

    @Id
    @Column(name = "SOURCE_ITEM_ID")
    public int getSourceItemId() {
        return sourceItemId;
    }

    public void setSourceItemId(int sourceItemId) {
        this.sourceItemId = sourceItemId;
    }

    @Id
    @Column(name = "SOURCE_ITEM_TYPE")
    public int getSourceItemType() {
        return sourceItemType;
    }

    public void setSourceItemType(int sourceItemType) {
        this.sourceItemType = sourceItemType;
    }

    @Id
    @Column(name = "DESTINATION_PUBLICATION_ID")
    public int getDestinationPublicationId() {
        return destinationPublicationId;
    }

    public void setDestinationPublicationId(int destinationPublicationId) {
        this.destinationPublicationId = destinationPublicationId;
    }

    @Id
    @Column(name = "DESTINATION_ITEM_ID")
    public int getDestinationItemId() {
        return destinationItemId;
    }

    public void setDestinationItemId(int destinationItemId) {
        this.destinationItemId = destinationItemId;
    }

    @Id
    @Column(name = "DESTINATION_ITEM_TYPE")
    public int getDestinationItemType() {
        return destinationItemType;
    }

    public void setDestinationItemType(int destinationItemType) {
        this.destinationItemType = destinationItemType;
    }

    /**
     * The key: a copy of this link (all its fields are key fields).
     */
    @Override
    @Transient
    public Object getPK() {
        // Returns a fresh copy rather than this, so later changes to this entity leave the key
        // unchanged; the copy equals the entity.
        DynamicLink key = new DynamicLink();
        key.setSourcePublicationId(sourcePublicationId);
        key.setSourceItemId(sourceItemId);
        key.setSourceItemType(sourceItemType);
        key.setDestinationPublicationId(destinationPublicationId);
        key.setDestinationItemId(destinationItemId);
        key.setDestinationItemType(destinationItemType);
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // This uses an instanceof check, so a subclass instance with the same six values is equal.
        if (!(o instanceof DynamicLink)) {
            return false;
        }
        DynamicLink that = (DynamicLink) o;
        // Source and destination are compared position by position, so a link from A to B is not
        // equal to the link from B to A.
        return sourcePublicationId == that.sourcePublicationId && sourceItemId == that.sourceItemId
                && sourceItemType == that.sourceItemType && destinationPublicationId == that.destinationPublicationId
                && destinationItemId == that.destinationItemId && destinationItemType == that.destinationItemType;
    }

    @Override
    public int hashCode() {
        // Objects.hash depends on argument order, so swapping source and destination generally
        // gives a different hash as well. The six fields match those in equals.
        return Objects.hash(sourcePublicationId, sourceItemId, sourceItemType, destinationPublicationId,
                destinationItemId, destinationItemType);
    }
}
