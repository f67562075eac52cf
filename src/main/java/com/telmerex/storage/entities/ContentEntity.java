/*
 * Serializable content record keyed by namespace, publication and an item reference id, storing
 * the content as a string together with its content type and character set.
 */
package com.telmerex.storage.entities;

import com.telmerex.storage.BaseEntity;

import java.io.Serializable;

public interface ContentEntity extends Serializable {
    public int getItemReferenceId();

    public void setItemReferenceId(int id);

    public int getNamespaceId();

    public void setNamespaceId(int namespaceId);

    public int getPublicationId();

    public void setPublicationId(int publicationId);

    public String getContentType();

    public void setContentType(String binContentType);

    public String getContentData();

    public void setContentData(String binContentData);

    public String getCharSet();

    public void setCharSet(String charSet);
}
