/*
 * Serializable composite key for a binary variant, made of namespace, publication, binary and
 * variant ids, each with a getter and setter.
 */
package com.telmerex.storage.entities;

import java.io.Serializable;

public interface BinaryVariantPKEntity extends Serializable {

    public int getNamespaceId();

    public void setNamespaceId(int namespaceId);

    public int getPublicationId();

    public void setPublicationId(int publicationId);

    public int getBinaryId();

    public void setBinaryId(int binaryId);

    public String getVariantId();

    public void setVariantId(String variantId);

    public String getNormalizedVariantId();
}
