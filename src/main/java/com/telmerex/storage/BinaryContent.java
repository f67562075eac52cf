/*
 * Maps one row of BINARY_CONTENT, which holds the bytes of a binary variant keyed by namespace,
 * publication, binary and variant ids plus a sequence-generated key. Every constructor routes
 * content through setContent, and setContent never stores null or an empty array. Equality and
 * hashing compare the byte array by value.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.BinaryContentEntity;

import java.util.Arrays;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

/**
 * Represents the BINARY_CONTENT table.
 */
@Entity
@Table(name = "BINARY_CONTENT")
public class BinaryContent extends BaseEntityImpl implements BinaryContentEntity
{
    private static final int THREE = 3;
    private static final int HASH_CODE_INT = 31;
    private int namespaceId;
    private int publicationId;
    private int binaryId;
    private String variantId;
    private byte[] content;
    private Long entityId;

    /**
     * No-argument form needed by JPA; starts with a one-byte placeholder array until content is
     * set.
     */
    public BinaryContent()
    {
        this.setContent(null);
    }

    public BinaryContent(int publicationId, int binaryId, String variantId, byte[] content)
    {
        // Fills in namespace id 1 and delegates, so the content still passes through setContent.
        this(1, publicationId, binaryId, variantId, content);
    }

    public BinaryContent(
            int namespaceId,
            int publicationId,
            int binaryId,
            String variantId,
            byte[] content)
    {
        this.namespaceId = namespaceId;
        this.publicationId = publicationId;
        this.binaryId = binaryId;
        this.variantId = variantId;
        this.setContent(content);
    }

    @Id
    @Column(name = "BINARY_CONTENT_KEY", updatable = false)
    @SequenceGenerator(
            name = "SEQ_BINARY_CONTENT_KEY",
            sequenceName = "SEQ_BINARY_CONTENT_KEY")
    @GeneratedValue(
            generator = "SEQ_BINARY_CONTENT_KEY")
    public Long getEntityId()
    {
        return this.entityId;
    }

    public void setEntityId(Long entityId)
    {
        this.entityId = entityId;
    }

    @Transient
    @Override
    public Object getPK()
    {
        return this.getEntityId();
    }

    /**
     * The id columns are required and excluded from updates, so changing them after insert is not
     * persisted.
     */
    @Column(name = "NAMESPACE_ID", updatable = false, nullable = false)
    @Override
    public int getNamespaceId()
    {
        return this.namespaceId;
    }

    @Override
    public void setNamespaceId(int namespaceId)
    {
        this.namespaceId = namespaceId;
    }

    @Column(name = "PUBLICATION_ID", updatable = false, nullable = false)
    @Override
    public int getPublicationId()
    {
        return this.publicationId;
    }

    @Override
    public void setPublicationId(int publicationId)
    {
        this.publicationId = publicationId;
    }

    @Column(name = "BINARY_ID", updatable = false, nullable = false)
    @Override
    public int getBinaryId()
    {
        return this.binaryId;
    }

    @Override
    public void setBinaryId(int binaryId)
    {
        this.binaryId = binaryId;
    }

    @Column(name = "VARIANT_ID", updatable = false, nullable = false)
    @Override
    public String getVariantId()
    {
        return this.variantId;
    }

    @Override
    public void setVariantId(String variantId)
    {
        this.variantId = variantId;
    }

    /**
     * Stored as a LOB through the custom Hibernate type named in the annotation; returns the
     * internal array itself, so changes made by the caller alter this entity.
     */
    @Column(name = "CONTENT")
    @Lob
    @Type(type = "com.telmerex.storage.hibernatetype.NotLoggablePrimitiveByteArrayBlobType")
    public byte[] getContent()
    {
        return this.content;
    }

    @Override
    public void setContent(byte[] content)
    {
        // Null or empty input becomes a single zero byte: new byte[0] stores {0}, so such input
        // can't later be told apart from real one-byte content {0}.
        if (content == null || content.length == 0)
        {
            this.content = new byte[1];
        }
        else
        {
            // Keeps the caller's array without copying, so later changes to that array show up
            // here.
            this.content = content;
        }
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || this.getClass() != o.getClass())
        {
            return false;
        }
        BinaryContent that = (BinaryContent) o;
        // Content is compared element by element rather than by reference, and the generated key
        // is part of equality too.
        return this.namespaceId == that.namespaceId &&
                this.publicationId == that.publicationId &&
                this.binaryId == that.binaryId &&
                Objects.equals(this.variantId, that.variantId) &&
                Arrays.equals(this.content, that.content) &&
                Objects.equals(this.entityId, that.entityId);
    }

    @Override
    public int hashCode()
    {
        int result = Objects.hash(this.namespaceId, this.publicationId, this.binaryId, this.variantId, this.entityId);
        // The array is hashed separately because Objects.hash would use its identity hash; for
        // example, a base of 7 and an array hash of 2 give 31*7+2 = 219.
        result = (HASH_CODE_INT * result) + Arrays.hashCode(this.content);
        return result;
    }

    @Override
    public String toString()
    {
        // Prints every byte of content, so the string grows with the size of the blob.
        return "BinaryContent{" +
                "namespaceId=" + this.namespaceId +
                ", publicationId=" + this.publicationId +
                ", binaryId=" + this.binaryId +
                ", variantId='" + this.variantId + '\'' +
                ", content=" + Arrays.toString(this.content) +
                ", entityId=" + this.entityId +
                '}';
    }
}
