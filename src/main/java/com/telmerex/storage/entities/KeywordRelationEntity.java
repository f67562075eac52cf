package com.telmerex.storage.entities;

import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.TaxonomyItem;

import java.io.Serializable;

/**
 * Interface for storing Keyword relations information in storage.
 *
 */
public interface KeywordRelationEntity extends Serializable {

    /**
     * Holds the related taxonomy item object itself rather than its ids.
     */
    public TaxonomyItem getTaxonomyItem();

    public void setTaxonomyItem(TaxonomyItem taxonomyItem);
}
