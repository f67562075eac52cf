/*
 * Serializable record of one reference between two URIs, the referencing and the referenced,
 * scoped to a namespace and publication, with a getter and setter for each.
 */
package com.telmerex.storage.entities;

import com.telmerex.storage.BaseEntity;

import java.io.Serializable;

/**
 * Interface for storing ReferenceEntry information in storage.
 */
public interface ReferenceEntryEntity extends Serializable {
    public int getNamespaceId();

    public void setNamespaceId(int namespaceId);

    public int getPublicationId();

    public void setPublicationId(int publicationId);

    public String getReferencedURI();

    public void setReferencedURI(String referencedURI);

    public String getReferencingURI();

    public void setReferencingURI(String referencingURI);
}
