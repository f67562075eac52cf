/*
 * Serializable holder for a binary's raw bytes, addressed by namespace, publication, binary id and
 * variant id through paired getters and setters; all storage behaviour comes from implementing
 * classes.
 */
package com.telmerex.storage.entities;

import com.telmerex.storage.BaseEntity;

import java.io.Serializable;

public interface BinaryContentEntity extends Serializable {

    public int getNamespaceId();

    public void setNamespaceId(int namespaceId);

    public int getPublicationId();

    public void setPublicationId(int publicationId);

    public int getBinaryId();

    public void setBinaryId(int binaryId);

    public String getVariantId();

    public void setVariantId(String variantId);

    public byte[] getContent();

    public void setContent(byte[] content);
}
