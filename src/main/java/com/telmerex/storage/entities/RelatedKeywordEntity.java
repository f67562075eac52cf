/*
 * Record linking an item to a keyword within a namespace and publication, with its own relation
 * id, the keyword's id and name, a taxonomy id, category name, facet type and the related item's
 * ItemMeta. It does not extend Serializable, so implementations are serializable only if they
 * declare it themselves.
 */
package com.telmerex.storage.entities;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.ItemMeta;

/**
 * Related keyword entity
 */
public interface RelatedKeywordEntity {
    public abstract int getRelationId();

    public abstract void setRelationId(int relationId);

    public abstract int getNamespaceId();

    public abstract void setNamespaceId(int namespaceId);

    public abstract int getKeywordId();

    public abstract void setKeywordId(int keywordId);

    public abstract int getTaxonomyId();

    public abstract void setTaxonomyId(int taxonomyId);

    public abstract String getCategoryName();

    public abstract void setCategoryName(String categoryName);

    public abstract String getKeywordName();

    public abstract void setKeywordName(String keywordName);

    public abstract int getPublicationId();

    public abstract void setPublicationId(int publicationId);

    public abstract int getItemId();

    public abstract void setItemId(int itemId);

    public abstract int getTaxFacetType();

    public abstract void setTaxFacetType(int taxFacetType);

    public abstract ItemMeta getRelatedItem();

    public abstract void setRelatedItem(ItemMeta relatedItem);
}
