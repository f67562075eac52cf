/*
 * Read-only summary of a schema, identified by namespace, publication and schema id plus its
 * title, with value-based equality.
 */
package com.telmerex.storage.mapper;

import com.telmerex.meta.SchemaMeta;
import com.telmerex.storage.Schema;

import java.util.Objects;

public class SchemaMetaImpl implements  SchemaMeta {

	private int namespaceId;
	private int publicationId;
	private int schemaId;
	private String title;

	/**
	 * Copies the four values from a storage Schema record; the record itself is not kept.
	 */
	public SchemaMetaImpl(Schema schema) {
		this(schema.getNamespaceId(),schema.getPublicationId(), schema.getSchemaId(), schema.getTitle());	
	}
	
	public SchemaMetaImpl(int namespaceId, int publicationId, int schemaId, String title) {
		this.namespaceId = namespaceId;
		this.publicationId = publicationId;
		this.schemaId = schemaId;
		this.title = title;
	}

	public int getNamespaceId() {
		return namespaceId;
	}

	public int getSchemaId() {
		return schemaId;
	}

	public int getPublicationId() {
		return publicationId;
	}	

	public String getTitle() {
		return title;
	}

	/**
	 * Requires the exact same class, so a subclass instance never equals a SchemaMetaImpl; all
	 * four fields, title included, must match, and hashCode hashes the same four so equal objects
	 * hash alike.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		SchemaMetaImpl that = (SchemaMetaImpl) o;
		return Objects.equals(publicationId, that.publicationId) && Objects.equals(schemaId, that.schemaId) && Objects.equals(namespaceId, that.namespaceId) && Objects.equals(title, that.title);
	}

	@Override
	public int hashCode() {
		return Objects.hash(namespaceId, publicationId, schemaId, title);
	}
}
