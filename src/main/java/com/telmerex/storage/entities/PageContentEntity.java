/*
 * Serializable record of a page's content, keyed by namespace, publication and page id; the
 * content is held as a String, with its character set kept alongside it as a separate string.
 */
package com.telmerex.storage.entities;

import com.telmerex.storage.BaseEntity;

import java.io.Serializable;

/**
 * Interface for storing PageContent information in storage.
 *
 */
public interface PageContentEntity extends Serializable {

    public int getNamespaceId();

    public void setNamespaceId(int namespaceId);

    public int getPublicationId();

    public void setPublicationId(int publicationId);

    public int getPageId();

    public void setPageId(int pageId);

    public String getContent();

    public void setContent(String content);

    public String getCharSet();

    public void setCharSet(String charSet);
}
