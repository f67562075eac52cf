/*
 * Maps one row of the BINARY table, the metadata shared by all variants of a binary, to a JPA
 * entity with property access. It reaches its BinaryVariant rows through their binaryMeta
 * property. It links to a ComponentMeta row through ITEMS_KEY, which the scalar multimediaMetaId
 * writes and the eagerly loaded multimediaMeta relation only reads. The generated BINARY_KEY is
 * its primary key.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.BinaryMetaEntity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

/**
 * Represents the BINARY table.
 */
@Entity
@Table(name = "`BINARY`")
public class BinaryMeta extends BaseEntityImpl implements BinaryMetaEntity
{
    private Long entityId;

    private int namespaceId;
    private int itemId;
    private int publicationId;

    private Long multimediaMetaId;
    private String binaryType;
    private ComponentMeta multimediaMeta;

    /**
     * Starts empty rather than null, so a new entity can be printed or iterated before any
     * variants are set.
     */
    private List<BinaryVariant> binaryVariants = new ArrayList<>();

    private static final int THREE = 3;
    private static final int TWO = 2;

    @Id
    @Column(name = "BINARY_KEY", updatable = false)
    @SequenceGenerator(
            name = "SEQ_BINARY_KEY",
            sequenceName = "SEQ_BINARY_KEY")
    @GeneratedValue(
            generator = "SEQ_BINARY_KEY")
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

    @Column(name = "NAMESPACE_ID", nullable = false)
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
     * Maps ITEM_REFERENCE_ID; setItemId names its parameter binaryId, but it sets this same value.
     */
    @Column(name = "ITEM_REFERENCE_ID", nullable = false)
    @Override
    public int getItemId()
    {
        return this.itemId;
    }

    @Override
    public void setItemId(int binaryId)
    {
        this.itemId = binaryId;
    }

    @Column(name = "PUBLICATION_ID", nullable = false)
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

    /**
     * Inverse side: BinaryVariant owns the relation and writes the key through binaryMetaId, so
     * adding to this list alone changes no row.
     */
    @Override
    @OneToMany(mappedBy = "binaryMeta")
    public List<BinaryVariant> getBinaryVariants()
    {
        return this.binaryVariants;
    }

    /**
     * Writable owner of ITEMS_KEY; set this value to change the component link.
     */
    @Column(name = "ITEMS_KEY")
    public Long getMultimediaMetaId()
    {
        return this.multimediaMetaId;
    }

    public void setMultimediaMetaId(Long multimediaMetaId)
    {
        this.multimediaMetaId = multimediaMetaId;
    }

    @Override
    public void setBinaryVariants(List<BinaryVariant> binaryVariants)
    {
        // Copies into a fresh list, so later changes to the caller's list don't reach this entity;
        // a null argument throws NullPointerException.
        this.binaryVariants = new ArrayList<>(binaryVariants);
    }

    /**
     * Loaded eagerly with its own select; with NotFound IGNORE, an ITEMS_KEY that matches no
     * component yields null instead of an error.
     */
    @Override
    @OneToOne(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @NotFound(action = NotFoundAction.IGNORE)
    @JoinColumn(
            name = "ITEMS_KEY",
            referencedColumnName = "ITEMS_KEY",
            insertable = false,
            updatable = false)
    public ComponentMeta getMultimediaMeta()
    {
        return this.multimediaMeta;
    }

    @Override
    public void setMultimediaMeta(ComponentMeta multimediaMeta)
    {
        this.multimediaMeta = multimediaMeta;
    }

    @Override
    public String toString()
    {
        // Prints the component and every variant; BinaryVariant.toString omits its parent, so this
        // does not loop.
        return "BinaryMeta{" +
                "entityId=" + this.entityId +
                ", namespaceId=" + this.namespaceId +
                ", itemId=" + this.itemId +
                ", publicationId=" + this.publicationId +
                ", multimediaMetaId=" + this.multimediaMetaId +
                ", binaryType='" + this.binaryType + '\'' +
                ", multimediaMeta=" + this.multimediaMeta +
                ", binaryVariants=" + this.binaryVariants +
                '}';
    }
}
