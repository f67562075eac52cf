/*
 * Maps one keyword relation row, identified by an embedded composite key and linked to the
 * taxonomy node named by its NODE_ID column.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.KeywordRelationEntity;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A relation from a taxonomy node to another keyword: the KEYWORD_RELATIONS table.
 */
@Entity
@Table(name = "KEYWORD_RELATIONS")
public class KeywordRelation extends BaseEntityImpl implements KeywordRelationEntity {

    private static final long serialVersionUID = 1L;

    private KeywordRelationPK keywordRelationPK;

    /**
     * Loaded lazily. The NODE_ID column is written only through the embedded key, since the join
     * is neither insertable nor updatable.
     */
    private TaxonomyItem taxonomyItem;

    public KeywordRelation() {
    }

    @EmbeddedId
    public KeywordRelationPK getKeywordRelationPK() {
        return keywordRelationPK;
    }

    public void setKeywordRelationPK(KeywordRelationPK keywordRelationPK) {
        this.keywordRelationPK = keywordRelationPK;
    }

    /**
     * The node the relation starts from, read through NODE_ID.
     */
    @Override
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "NODE_ID", insertable = false, updatable = false)
    public TaxonomyItem getTaxonomyItem() {
        return taxonomyItem;
    }

    @Override
    public void setTaxonomyItem(TaxonomyItem taxonomyItem) {
        this.taxonomyItem = taxonomyItem;
    }

    @Override
    @Transient
    public Object getPK() {
        // Returns the embedded key object itself, not a copy, so changes to it change this
        // entity's key.
        return keywordRelationPK;
    }

    @Override
    @Transient
    public int getObjectSize() {
        // A constant estimate, independent of the key and of whether the node is loaded.
        return 32;
    }
}
