/*
 * Maps one row of the EXTENSION_DATA table through property access, so JPA reads the annotated
 * getters. The publication id and the object key together form the composite id described by the
 * nested Key class. getPK builds a Key from those two properties, and getObjectSize reports the
 * length of the large-object content in characters.
 */
package com.telmerex.storage.model.undo;

import com.telmerex.storage.BaseEntity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Metadata that rendering added to a page or component presentation ("render-added metadata"), kept as XML by
 * publication and object key (the page's URI, or the component's URI, "_" and the template's URI).
 */
@Entity
@Table(name = "EXTENSION_DATA")
@IdClass(ExtensionData.Key.class)
public class ExtensionData extends BaseEntity {

    private static final long serialVersionUID = 1L;

    private int publicationId;

    private String objectKey;

    private String content;

    @Id
    @Column(name = "PUBLICATION_ID")
    public int getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    @Id
    @Column(name = "OBJECT_KEY")
    public String getObjectKey() {
        return objectKey;
    }

    public void setObjectKey(String objectKey) {
        this.objectKey = objectKey;
    }

    @Lob
    @Column(name = "CONTENT")
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Transient so JPA does not map it as a column; each call makes a new Key equal to any other
     * with the same two values.
     */
    @Override
    @Transient
    public Object getPK() {
        return new Key(publicationId, objectKey);
    }

    /**
     * Counts chars, not bytes: content "abc" gives 3, and null content gives 0 instead of failing.
     */
    @Override
    @Transient
    public int getObjectSize() {
        return content == null ? 0 : content.length();
    }

    @Override
    public String toString() {
        return "ExtensionData{publicationId=" + publicationId + ", objectKey='" + objectKey + "'}";
    }

    /**
     * The key of extension data.
     */
    public static class Key implements Serializable {

        private static final long serialVersionUID = 1L;

        private int publicationId;

        private String objectKey;

        /**
         * The public no-argument constructor and the setters let JPA create the key empty and fill
         * it by reflection.
         */
        public Key() {
        }

        public Key(int publicationId, String objectKey) {
            this.publicationId = publicationId;
            this.objectKey = objectKey;
        }

        public int getPublicationId() {
            return publicationId;
        }

        public void setPublicationId(int publicationId) {
            this.publicationId = publicationId;
        }

        public String getObjectKey() {
            return objectKey;
        }

        public void setObjectKey(String objectKey) {
            this.objectKey = objectKey;
        }

        /**
         * Compares both parts; a null objectKey matches only another null through Objects.equals,
         * and a null or non-Key argument gives false.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Key && publicationId == ((Key) other).publicationId
                    && Objects.equals(objectKey, ((Key) other).objectKey);
        }

        /**
         * Uses the same two fields as equals, so equal keys hash alike, as hash-based lookups
         * need.
         */
        @Override
        public int hashCode() {
            return Objects.hash(publicationId, objectKey);
        }
    }
}
