/*
 * Mutable holder for a schema's content with its schema, publication and namespace ids; having
 * only the default constructor, each value starts at zero or null and is set through its setter.
 */
package com.telmerex.storage.mapper;

import com.telmerex.broker.schemas.Schema;

public class SchemaImpl implements Schema {
  private String content;
  private int schemaId;
  private int publicationId;
  private int namespaceId;


  @Override
  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  @Override
  public int getSchemaId() {
    return schemaId;
  }

  public void setSchemaId(int schemaId) {
    this.schemaId = schemaId;
  }

  public int getNamespaceId() {
    return namespaceId;
  }

  public void setNamespaceId(int namespaceId) {
    this.namespaceId = namespaceId;
  }

  @Override
  public int getPublicationId() {
    return publicationId;
  }

  public void setPublicationId(int publicationId) {
    this.publicationId = publicationId;
  }
}
