/*
 * Serializable record pairing a numeric namespace id with a string prefix, both readable and
 * settable.
 */
package com.telmerex.storage.entities;

import com.telmerex.storage.BaseEntity;

import java.io.Serializable;

/**
 * Interface for storing Namespace information in storage.
 *
 */
public interface NamespaceEntity extends Serializable {
    public int getNamespaceId();

    public void setNamespaceId(int namespaceId);

    public String getPrefix();

    public void setPrefix(String prefix);
}
