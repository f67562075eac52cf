/*
 * Maps one row of BINARYVARIANTS, a single variant of a binary, to a JPA entity with property
 * access, since every mapping annotation sits on a getter. Foreign keys are written through the
 * scalar binaryMetaId and binaryContentId properties. The binaryMeta and binaryContent relations
 * reuse the same columns read-only to load the linked BinaryMeta and BinaryContent rows. The
 * namespace, publication, binary and variant ids are fixed at insert and, together with the
 * generated key, define equality.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.BinaryVariantEntity;
import com.telmerex.util.BinaryVariantUtils;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * Represents the BINARYVARIANTS table.
 */
@Entity
@Table(name = "BINARYVARIANTS")
public class BinaryVariant extends BaseEntityImpl implements BinaryVariantEntity
{
    private static final int THREE = 3;
    private Long entityId;
    private String description;
    private String path;
    private String url;
    private boolean isComponent;
    private String structureGroupId;
    private String binaryType;

    //id elements
    private int namespaceId;
    private int publicationId;
    private int binaryId;
    private String variantId;

    private Long binaryMetaId;
    private BinaryMeta binaryMeta;

    private Long binaryContentId;
    private BinaryContent binaryContent;

    /**
     * Generated from the SEQ_BINARYVARIANTS_KEY sequence on insert and never updated; getPK
     * returns this value.
     */
    @Id
    @Column(name = "BINARYVARIANTS_KEY", updatable = false)
    @SequenceGenerator(
            name = "SEQ_BINARYVARIANTS_KEY",
            sequenceName = "SEQ_BINARYVARIANTS_KEY")
    @GeneratedValue(
            generator = "SEQ_BINARYVARIANTS_KEY")
    public Long getEntityId()
    {
        return this.entityId;
    }

    public void setEntityId(Long entityId)
    {
        this.entityId = entityId;
    }

    /**
     * Read-only view of BINARY_KEY, loaded eagerly with each variant; this join column is neither
     * insertable nor updatable, so to change the link set binaryMetaId.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(
            name = "BINARY_KEY",
            referencedColumnName = "BINARY_KEY",
            insertable = false,
            updatable = false)
    @Override
    public BinaryMeta getBinaryMeta()
    {
        return this.binaryMeta;
    }

    /**
     * Writable owner of BINARY_KEY; BinaryMeta.getBinaryVariants is mapped by the binaryMeta
     * property, so the parent never writes this column either.
     */
    @Column(name = "BINARY_KEY", nullable = false)
    public Long getBinaryMetaId()
    {
        return this.binaryMetaId;
    }

    public void setBinaryMetaId(Long binaryMetaId)
    {
        this.binaryMetaId = binaryMetaId;
    }

    @Override
    public void setBinaryMeta(BinaryMeta binaryMeta)
    {
        this.binaryMeta = binaryMeta;
    }

    @Column(name = "DESCRIPTION")
    @Override
    public String getDescription()
    {
        return this.description;
    }

    @Override
    public void setDescription(String description)
    {
        this.description = description;
    }

    @Column(name = "PATH")
    @Override
    public String getPath()
    {
        return this.path;
    }

    @Override
    public void setPath(String path)
    {
        this.path = path;
    }

    @Column(name = "URL")
    @Override
    public String getUrl()
    {
        return this.url;
    }

    @Override
    public void setUrl(String url)
    {
        this.url = url;
    }

    @Column(name = "IS_COMPONENT")
    @Override
    public boolean isComponent()
    {
        return this.isComponent;
    }

    @Override
    public void setComponent(boolean component)
    {
        this.isComponent = component;
    }

    @Column(name = "TYPE")
    @Override
    public String getBinaryType()
    {
        return this.binaryType;
    }

    @Override
    public void setBinaryType(String binaryType)
    {
        this.binaryType = binaryType;
    }

    /**
     * Not a column: exposes the generated key as the primary key that BaseEntity requires.
     */
    @Transient
    @Override
    public Object getPK()
    {
        return this.getEntityId();
    }

    @Transient
    @Override
    public String getStructureGroupId()
    {
        return this.structureGroupId;
    }

    @Override
    public void setStructureGroupId(String structureGroupId)
    {
        this.structureGroupId = structureGroupId;
    }

    /**
     * The four id columns below are required and excluded from updates, so changing them on a
     * loaded entity is not written back.
     */
    @Column(name = "NAMESPACE_ID", nullable = false, updatable = false)
    public int getNamespaceId()
    {
        return this.namespaceId;
    }

    public void setNamespaceId(int namespaceId)
    {
        this.namespaceId = namespaceId;
    }

    @Column(name = "PUBLICATION_ID", nullable = false, updatable = false)
    @Override
    public int getPublicationId()
    {
        return this.publicationId;
    }

    public void setPublicationId(int publicationId)
    {
        this.publicationId = publicationId;
    }

    @Column(name = "BINARY_ID", nullable = false, updatable = false)
    @Override
    public int getBinaryId()
    {
        return this.binaryId;
    }

    public void setBinaryId(int binaryId)
    {
        this.binaryId = binaryId;
    }

    @Column(name = "VARIANT_ID", nullable = false, updatable = false)
    @Override
    public String getVariantId()
    {
        return this.variantId;
    }

    public void setVariantId(String variantId)
    {
        this.variantId = variantId;
    }

    /**
     * Writable owner of BINARY_CONTENT_KEY; the column is nullable, so a variant can exist without
     * a linked content row.
     */
    @Column(name = "BINARY_CONTENT_KEY")
    public Long getBinaryContentId()
    {
        return this.binaryContentId;
    }

    public void setBinaryContentId(Long binaryContentId)
    {
        this.binaryContentId = binaryContentId;
    }

    /**
     * Loaded lazily with a separate select on first access, so ordinary variant loads skip the
     * content row; the join column is read-only, as with binaryMeta.
     */
    @OneToOne(fetch = FetchType.LAZY)
    @Fetch(FetchMode.SELECT)
    @JoinColumn(
            name = "BINARY_CONTENT_KEY",
            referencedColumnName = "BINARY_CONTENT_KEY",
            insertable = false,
            updatable = false)
    public BinaryContent getBinaryContent()
    {
        return this.binaryContent;
    }

    public void setBinaryContent(BinaryContent binaryContent)
    {
        this.binaryContent = binaryContent;
    }

    /**
     * Derived, not stored: passes the raw variantId to BinaryVariantUtils on each call.
     */
    @Transient
    public String getNormalizedVariantId()
    {
        return BinaryVariantUtils.normalizeVariantId(this.variantId);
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
        BinaryVariant that = (BinaryVariant) o;
        // The generated key is compared too, so two unsaved variants with equal ids and null keys
        // match, while a saved copy with key 5 and an unsaved copy of the same ids do not.
        return Objects.equals(this.entityId, that.entityId) &&
                this.namespaceId == that.namespaceId &&
                this.publicationId == that.publicationId &&
                this.binaryId == that.binaryId &&
                Objects.equals(this.variantId, that.variantId);
    }

    @Override
    public int hashCode()
    {
        // Hashes exactly the fields equals compares, which keeps hash codes consistent with
        // equality.
        return Objects.hash(this.entityId, this.namespaceId, this.publicationId, this.binaryId, this.variantId);
    }

    @Override
    public String toString()
    {
        // Leaves out binaryMeta and binaryContent; BinaryMeta.toString prints its variant list, so
        // printing the parent here would recurse without end.
        return "BinaryVariant{" +
                "entityId=" + this.entityId +
                ", description='" + this.description + '\'' +
                ", path='" + this.path + '\'' +
                ", url='" + this.url + '\'' +
                ", isComponent=" + this.isComponent +
                ", structureGroupId='" + this.structureGroupId + '\'' +
                ", binaryType='" + this.binaryType + '\'' +
                ", namespaceId=" + this.namespaceId +
                ", publicationId=" + this.publicationId +
                ", binaryId=" + this.binaryId +
                ", variantId='" + this.variantId + '\'' +
                ", binaryMetaId=" + this.binaryMetaId +
                '}';
    }
}
