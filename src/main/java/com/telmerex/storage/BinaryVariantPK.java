/*
 * Composite key of a stored binary variant, mapped as an embeddable whose four columns come from
 * the annotated getters, so JPA reads and writes it through the getters and setters. Equality and
 * hash code cover all four parts, so keys behave consistently in maps, sets and entity lookups.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.BinaryVariantPKEntity;
import com.telmerex.util.BinaryVariantUtils;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Transient;

/**
 * Key of a {@link BinaryVariant}: the binary (publication and binary id) and the variant id.
 */
@Embeddable
public class BinaryVariantPK implements BinaryVariantPKEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at 1, so a key built with the no-argument constructor and only the other setters
     * still has a namespace.
     */
    private int namespaceId = 1;

    private int publicationId;

    private int binaryId;

    private String variantId;

    public BinaryVariantPK() {
    }

    @Override
    @Column(name = "NAMESPACE_ID", nullable = false)
    public int getNamespaceId() {
        return namespaceId;
    }

    @Override
    public void setNamespaceId(int namespaceId) {
        this.namespaceId = namespaceId;
    }

    @Override
    @Column(name = "PUBLICATION_ID", nullable = false)
    public int getPublicationId() {
        return publicationId;
    }

    @Override
    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    @Override
    @Column(name = "BINARY_ID", nullable = false)
    public int getBinaryId() {
        return binaryId;
    }

    @Override
    public void setBinaryId(int binaryId) {
        this.binaryId = binaryId;
    }

    @Override
    @Column(name = "VARIANT_ID", nullable = false)
    public String getVariantId() {
        return variantId;
    }

    @Override
    public void setVariantId(String variantId) {
        this.variantId = variantId;
    }

    /**
     * The variant id as stored: the empty variant id normalized.
     */
    @Override
    @Transient
    public String getNormalizedVariantId() {
        // Computed from the raw variantId on each call and never persisted, because the getter is
        // marked transient.
        return BinaryVariantUtils.normalizeVariantId(variantId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a plain
        // BinaryVariantPK.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BinaryVariantPK that = (BinaryVariantPK) o;
        // Compares the raw variantId, not the normalized one, so two keys are equal only when
        // their variant ids match as given; null equals null through Objects.equals.
        return namespaceId == that.namespaceId && publicationId == that.publicationId && binaryId == that.binaryId
                && Objects.equals(variantId, that.variantId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespaceId, publicationId, binaryId, variantId);
    }

    @Override
    public String toString() {
        return "BinaryVariantPK{namespaceId=" + namespaceId + ", publicationId=" + publicationId + ", binaryId="
                + binaryId + ", variantId='" + variantId + "'}";
    }
}
