/*
 * Serializable mapping, within a namespace, from a virtual publication id to a real publication
 * id, labelled by a mapping key; each field has a getter and setter.
 */
package com.telmerex.storage.entities;

import com.telmerex.storage.BaseEntity;

import java.io.Serializable;

/**
 * Interface for storing PublicationMapping information in storage.
 */
public interface PublicationMappingEntity extends Serializable {

    public int getVirtualPublicationId();

    public void setVirtualPublicationId(int virtualPublicationId);

    public int getNamespaceId();

    public void setNamespaceId(int namespaceId);

    public int getRealPublicationId();

    public void setRealPublicationId(int realPublicationId);

    public String getMappingKey();

    public void setMappingKey(String mappingKey);
}
