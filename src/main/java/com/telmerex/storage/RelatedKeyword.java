/*
 * Entity for one RELATED_KEYWORDS row tying an item in a publication to a keyword, with the
 * keyword and category names and a taxonomy facet code copied into the row. The relation id is a
 * generated technical key, returned by getPK. The same ITEM_ID and PUBLICATION_ID columns feed
 * both the writable int properties and the lazily loaded ItemMeta link. getObjectSize gives a size
 * estimate built from a fixed part and the two name strings.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.RelatedKeywordEntity;
import com.telmerex.util.ObjectSize;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A keyword an item is classified with, under a category: the RELATED_KEYWORDS table.
 */
@Entity
@Table(name = "RELATED_KEYWORDS")
public class RelatedKeyword extends BaseEntityImpl implements RelatedKeywordEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Holds 0 until the provider assigns the next value of SEQ_RELATED_KEYWORDS on persist, or a
     * caller sets it.
     */
    private int relationId;

    /**
     * Defaults to 1 unless set.
     */
    private int namespaceId = 1;

    private int publicationId;

    private int itemId;

    private int keywordId;

    private int taxonomyId;

    private String categoryName;

    private String keywordName;

    private int taxFacetType;

    private ItemMeta relatedItem;

    public RelatedKeyword() {
    }

    /**
     * The technical key of the relation, generated when it is stored.
     */
    @Override
    @Id
    @Column(name = "RELATION_ID", nullable = false)
    @SequenceGenerator(name = "SEQ_RELATED_KEYWORDS", sequenceName = "SEQ_RELATED_KEYWORDS")
    @GeneratedValue(generator = "SEQ_RELATED_KEYWORDS")
    public int getRelationId() {
        return relationId;
    }

    @Override
    public void setRelationId(int relationId) {
        this.relationId = relationId;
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
    @Column(name = "PUBLICATION_ID", nullable = false)
    public int getPublicationId() {
        return publicationId;
    }

    @Override
    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    /**
     * The item id of the classified item.
     */
    @Override
    @Column(name = "ITEM_ID", nullable = false)
    public int getItemId() {
        return itemId;
    }

    @Override
    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    @Override
    @Column(name = "KEYWORD_ID")
    public int getKeywordId() {
        return keywordId;
    }

    @Override
    public void setKeywordId(int keywordId) {
        this.keywordId = keywordId;
    }

    @Override
    @Column(name = "TAXONOMY_ID")
    public int getTaxonomyId() {
        return taxonomyId;
    }

    @Override
    public void setTaxonomyId(int taxonomyId) {
        this.taxonomyId = taxonomyId;
    }

    @Override
    @Column(name = "CATEGORY_NAME")
    public String getCategoryName() {
        return categoryName;
    }

    @Override
    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    @Override
    @Column(name = "KEYWORD_NAME")
    public String getKeywordName() {
        return keywordName;
    }

    @Override
    public void setKeywordName(String keywordName) {
        this.keywordName = keywordName;
    }

    /**
     * The kind of taxonomy the keyword comes from (4: the structure group tree).
     */
    @Override
    @Column(name = "TAXFACET_TYPE")
    public int getTaxFacetType() {
        return taxFacetType;
    }

    @Override
    public void setTaxFacetType(int taxFacetType) {
        this.taxFacetType = taxFacetType;
    }

    /**
     * The classified item, read through ITEM_ID and PUBLICATION_ID.
     */
    @Override
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumns({
            // ITEM_ID is matched against the item's ITEM_REFERENCE_ID and PUBLICATION_ID against
            // its PUBLICATION_ID. Both join columns are read-only because getItemId and
            // getPublicationId already map them. Those int properties are what get written, so
            // setRelatedItem alone changes nothing stored.
            @JoinColumn(name = "ITEM_ID", referencedColumnName = "ITEM_REFERENCE_ID", insertable = false, updatable = false),
            @JoinColumn(name = "PUBLICATION_ID", referencedColumnName = "PUBLICATION_ID", insertable = false, updatable = false)})
    public ItemMeta getRelatedItem() {
        // With LAZY fetching the provider may hand out a proxy and load the item on first use,
        // which needs an open persistence context.
        return relatedItem;
    }

    @Override
    public void setRelatedItem(ItemMeta relatedItem) {
        this.relatedItem = relatedItem;
    }

    @Override
    @Transient
    public Object getPK() {
        // Boxed relation id, which is 0 for a relation not yet stored unless set by hand.
        return relationId;
    }

    @Override
    @Transient
    public int getObjectSize() {
        // Counts a fixed 48 plus the two name strings. Unlike PageMeta it adds no parent estimate,
        // and the linked ItemMeta is not counted. A keyword with both names set adds their two
        // string sizes to 48.
        return 48 + ObjectSize.sizeofString(categoryName) + ObjectSize.sizeofString(keywordName);
    }
}
