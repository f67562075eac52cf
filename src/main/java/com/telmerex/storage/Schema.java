/*
 * Entity for a SCHEMAS row keyed by publication id and schema id, with a title and the schema text
 * stored as a large object. getPK returns a second Schema holding only the two key ids. equals
 * compares key, namespace, title and content, while hashCode uses only the two ids.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.SchemaEntity;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A published (XML) schema: the SCHEMAS table, keyed by (publication, schema).
 */
@Entity
@Table(name = "SCHEMAS")
public class Schema extends BaseEntityImpl implements SchemaEntity {

    private static final long serialVersionUID = 1L;

    private int namespaceId = 1;

    private int publicationId;

    private int schemaId;

    private String title;

    private String schemaContent;

    public Schema() {
    }

    @Override
    @Column(name = "NAMESPACE_ID", nullable = false)
    public int getNamespaceId() {
        return namespaceId;
    }

    @Override
    public void setNamespaceId(int namespaceId) {
        this.namespaceId = namespaceId;
    }

    @Override
    @Id
    @Column(name = "PUBLICATION_ID")
    public int getPublicationId() {
        return publicationId;
    }

    @Override
    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    @Override
    @Id
    @Column(name = "SCHEMA_ID")
    public int getSchemaId() {
        return schemaId;
    }

    @Override
    public void setSchemaId(int schemaId) {
        this.schemaId = schemaId;
    }

    @Override
    @Column(name = "TITLE")
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    @Lob
    @Column(name = "SCHEMA_CONTENT")
    public String getSchemaContent() {
        return schemaContent;
    }

    @Override
    public void setSchemaContent(String schemaContent) {
        this.schemaContent = schemaContent;
    }

    /**
     * The key: a copy holding only publication and schema id.
     */
    @Override
    @Transient
    public Object getPK() {
        // The copy has namespaceId 1 and a null title and content, so it equals this entity only
        // when this one also has namespace 1 and a null title and content.
        Schema key = new Schema();
        key.setPublicationId(publicationId);
        key.setSchemaId(schemaId);
        return key;
    }

    /**
     * Equal when key, title and content are: the DAOs update a schema only when it changed.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // instanceof accepts subclass instances and rejects null.
        if (!(o instanceof Schema)) {
            return false;
        }
        Schema that = (Schema) o;
        // Unlike PageContent and ReferenceEntry, namespaceId takes part here, so schema (2, 8) in
        // namespace 1 and the same schema in namespace 3 are not equal.
        return namespaceId == that.namespaceId && publicationId == that.publicationId && schemaId == that.schemaId
                && Objects.equals(title, that.title) && Objects.equals(schemaContent, that.schemaContent);
    }

    @Override
    public int hashCode() {
        // Hashes only the two ids. Objects that are equal always share them, so the hash stays
        // consistent with equals, while schemas that differ only in title land in the same bucket.
        return Objects.hash(publicationId, schemaId);
    }
}
