/*
 * Serializable record of XSLT content, keyed by namespace, publication and XSLT id, storing the
 * content as a string along with a last-modified date.
 */
package com.telmerex.storage.entities;

import com.telmerex.storage.BaseEntity;

import java.io.Serializable;
import java.util.Date;

/**
 * Interface for storing XSLT content information in storage.
 */
public interface XSLTContentEntity extends Serializable {

    public int getNamespaceId();

    public void setNamespaceId(int namespaceId);

    public int getPublicationId();

    public void setPublicationId(int publicationId);

    public int getXsltId();

    public void setXsltId(int xsltId);

    public Date getLastModified();

    public void setLastModified(Date modified);

    public String getContent();

    public void setContent(String content);
}
