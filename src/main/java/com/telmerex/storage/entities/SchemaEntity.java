/*
 * Serializable schema record keyed by namespace, publication and schema id, holding the schema's
 * content as a string and its title; every member is a plain getter or setter.
 */
package com.telmerex.storage.entities;

import com.telmerex.storage.BaseEntity;

import java.io.Serializable;

/**
 * Interface for storing Schema information in storage.
 */
public interface SchemaEntity extends Serializable {

    public int getNamespaceId();

    public void setNamespaceId(int namespaceId);

    public int getPublicationId();

    public void setPublicationId(int publicationId);

    public int getSchemaId();

    public void setSchemaId(int schemaId);

    public String getSchemaContent();

    public void setSchemaContent(String schemaContent);

    public void setTitle(String title);

    public String getTitle();
}
