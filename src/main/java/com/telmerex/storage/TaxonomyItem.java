package com.telmerex.storage;

import com.telmerex.util.ObjectSize;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.DiscriminatorFormula;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * A node of a taxonomy tree (a keyword, or a structure group of the structure group tree), as a
 * nested set (left, right, depth): the TAXONOMY_ITEMS table. Structure groups (item type 4) and
 * keywords (all other types) share the table; the item type tells them apart.
 */
@Entity
@Table(name = "TAXONOMY_ITEMS")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(discriminatorType = DiscriminatorType.INTEGER)
@DiscriminatorFormula("CASE WHEN ITEM_TYPE = 4 THEN 4 ELSE 1024 END")
public abstract class TaxonomyItem extends BaseEntityImpl {

    private static final long serialVersionUID = 1L;

    private int internalId;

    private int publicationId;

    private int taxonomyId;

    private int id;

    private int itemType;

    private String key;

    private int left;

    private int right;

    private int depth;

    private String parent;

    private boolean isAbstract;

    private boolean navigable;

    private boolean hasChildren;

    private int relatedItems;

    private int totalRelatedItems;

    private List<KeywordRelation> keywordRelations = new ArrayList<>();

    protected TaxonomyItem() {
    }

    protected TaxonomyItem(int publicationId, int taxonomyId) {
        this.publicationId = publicationId;
        this.taxonomyId = taxonomyId;
    }

    /**
     * The technical key of the node, generated when it is stored.
     */
    @Id
    @Column(name = "TAXONOMY_ITEM_ID", nullable = false)
    @SequenceGenerator(name = "SEQ_TAXONOMY_ITEMS", sequenceName = "SEQ_TAXONOMY_ITEMS")
    @GeneratedValue(generator = "SEQ_TAXONOMY_ITEMS")
    public int getInternalId() {
        return internalId;
    }

    public void setInternalId(int internalId) {
        this.internalId = internalId;
    }

    @Override
    @Transient
    public Object getPK() {
        return internalId;
    }

    @Column(name = "PUBLICATION_ID", nullable = false)
    public int getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(int publicationId) {
        this.publicationId = publicationId;
    }

    /**
     * The item id of the taxonomy (or root structure group) the node belongs to.
     */
    @Column(name = "TAXONOMY_ID", nullable = false)
    public int getTaxonomyId() {
        return taxonomyId;
    }

    public void setTaxonomyId(int taxonomyId) {
        this.taxonomyId = taxonomyId;
    }

    /**
     * The item id of the keyword or structure group.
     */
    @Column(name = "ITEM_ID", nullable = false)
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The item id under its query name: the same column as {@link #getId()}, read only.
     */
    @Column(name = "ITEM_ID", insertable = false, updatable = false)
    public int getKeywordId() {
        return id;
    }

    public void setKeywordId(int keywordId) {
        this.id = keywordId;
    }

    @Column(name = "ITEM_TYPE", nullable = false)
    public int getItemType() {
        return itemType;
    }

    public void setItemType(int itemType) {
        this.itemType = itemType;
    }

    @Column(name = "ITEM_KEY")
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Column(name = "LEFT_VALUE")
    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    @Column(name = "RIGHT_VALUE")
    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    @Column(name = "DEPTH")
    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    /**
     * The URI of the parent node, or null for the root.
     */
    @Column(name = "PARENT_URI")
    public String getParent() {
        return parent;
    }

    public void setParent(String parent) {
        this.parent = parent;
    }

    @Column(name = "IS_ABSTRACT")
    public boolean isAbstract() {
        return isAbstract;
    }

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    @Column(name = "IS_NAVIGABLE")
    public boolean isNavigable() {
        return navigable;
    }

    public void setNavigable(boolean navigable) {
        this.navigable = navigable;
    }

    @Column(name = "HAS_CHILDREN")
    public boolean isHasChildren() {
        return hasChildren;
    }

    public void setHasChildren(boolean hasChildren) {
        this.hasChildren = hasChildren;
    }

    /**
     * The number of items classified with the node (or its children) in the current query;
     * not stored.
     */
    @Transient
    public int getRelatedItems() {
        return relatedItems;
    }

    public void setRelatedItems(int relatedItems) {
        this.relatedItems = relatedItems;
    }

    /**
     * The number of items classified with the node or its children.
     */
    @Column(name = "TOTAL_RELATED_ITEMS")
    public int getTotalRelatedItems() {
        return totalRelatedItems;
    }

    public void setTotalRelatedItems(int totalRelatedItems) {
        this.totalRelatedItems = totalRelatedItems;
    }

    /**
     * The relations of this keyword to other keywords; stored on their own.
     */
    @OneToMany(mappedBy = "taxonomyItem", fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    public List<KeywordRelation> getKeywordRelations() {
        return keywordRelations;
    }

    public void setKeywordRelations(List<KeywordRelation> keywordRelations) {
        this.keywordRelations = keywordRelations;
    }

    @Override
    @Transient
    public int getObjectSize() {
        int size = 80 + ObjectSize.sizeofString(key) + ObjectSize.sizeofString(parent);
        if (keywordRelations != null) {
            size += 16 * keywordRelations.size();
        }
        return size;
    }
}
