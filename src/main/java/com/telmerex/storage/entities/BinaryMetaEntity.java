/*
 * Serializable metadata for a binary item, identified by namespace, publication and item id,
 * carrying a binary type string, the list of its BinaryVariant objects and the ComponentMeta of a
 * multimedia component. Every member is a plain getter and setter pair, so nothing here is derived
 * or checked.
 */
package com.telmerex.storage.entities;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.ComponentMeta;

import java.io.Serializable;
import java.util.List;

/**
 * Interface for storing BinaryMeta information in storage.
 */
public interface BinaryMetaEntity extends Serializable {
    public int getNamespaceId();

    public void setNamespaceId(int namespaceId);

    public String getBinaryType();

    public void setBinaryType(String binaryType);

    public int getItemId();

    public void setItemId(int itemId);

    public int getPublicationId();

    public void setPublicationId(int publicationId);

    public List<BinaryVariant> getBinaryVariants();

    public void setBinaryVariants(List<BinaryVariant> variants);

    public ComponentMeta getMultimediaMeta();

    public void setMultimediaMeta(ComponentMeta multimediaMeta);
}
