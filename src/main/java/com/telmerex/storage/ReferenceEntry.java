/*
 * Entity for a REFERENCE_ENTRIES row in which every mapped field except namespaceId belongs to the
 * key: publication id, referenced URI and referencing URI. getPK returns a copy of the entry
 * holding those three. equals, hashCode and toString use exactly those fields, so the copy and the
 * entity compare equal.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.ReferenceEntryEntity;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A reference from one published item to another (both as URIs): the REFERENCE_ENTRIES table,
 * keyed by (publication, referenced URI, referencing URI).
 */
@Entity
@Table(name = "REFERENCE_ENTRIES")
public class ReferenceEntry extends BaseEntityImpl implements ReferenceEntryEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to 1 and is left out of equality, so entries that differ only in namespace are
     * equal.
     */
    private int namespaceId = 1;

    private int publicationId;

    private String referencedURI;

    private String referencingURI;

    public ReferenceEntry() {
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
    @Id
    @Column(name = "PUBLICATION_ID")
    public int getPublicationId() {
        return publicationId;
    }

    @Override
    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    @Override
    @Id
    @Column(name = "REFERENCED_URI")
    public String getReferencedURI() {
        return referencedURI;
    }

    @Override
    public void setReferencedURI(String referencedURI) {
        this.referencedURI = referencedURI;
    }

    @Override
    @Id
    @Column(name = "REFERENCING_URI")
    public String getReferencingURI() {
        return referencingURI;
    }

    @Override
    public void setReferencingURI(String referencingURI) {
        this.referencingURI = referencingURI;
    }

    /**
     * The key: a copy of this entry (all its fields are key fields).
     */
    @Override
    @Transient
    public Object getPK() {
        // The copy gets namespaceId 1 from its initialiser rather than this entry's value, which
        // does not affect equality.
        ReferenceEntry key = new ReferenceEntry();
        key.setPublicationId(publicationId);
        key.setReferencedURI(referencedURI);
        key.setReferencingURI(referencingURI);
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof accepts subclasses; a null argument fails it, so the method returns false.
        if (!(o instanceof ReferenceEntry)) {
            return false;
        }
        ReferenceEntry that = (ReferenceEntry) o;
        // Objects.equals treats two null URIs as equal, so publication 5 with both URIs null
        // equals another such entry, while a null on one side only gives false.
        return publicationId == that.publicationId && Objects.equals(referencedURI, that.referencedURI)
                && Objects.equals(referencingURI, that.referencingURI);
    }

    @Override
    public int hashCode() {
        // Objects.hash accepts the null URIs too, hashing them as 0.
        return Objects.hash(publicationId, referencedURI, referencingURI);
    }

    @Override
    public String toString() {
        return "ReferenceEntry{publicationId=" + publicationId + ", referencedURI='" + referencedURI
                + "', referencingURI='" + referencingURI + "'}";
    }
}
