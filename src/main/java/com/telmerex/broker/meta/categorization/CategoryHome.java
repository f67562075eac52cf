/*
 * Contract for storing categories per item within a publication, and for reading or deleting
 * keywords per taxonomy. Items are addressed by publication id and item id, taxonomies by
 * publication id and taxonomy id, and every operation may fail with StorageException.
 */
package com.telmerex.broker.meta.categorization;

import com.telmerex.broker.StorageException;
import com.telmerex.meta.Category;
import com.telmerex.taxonomies.Keyword;

/**
 * Stores and retrieves Category objects.
 *
 * @deprecated
 */
@Deprecated
public interface CategoryHome
{
    Category[] findByItem(int publicationId, int itemId) throws StorageException;
    
    Keyword[] findKeywordsByTaxonomy(int publicationId, int taxonomyId) throws StorageException;
    
    void create(int publicationId, int itemId, Category[] categories) throws StorageException;
    
    void update(int publicationId, int itemId, Category[] categories) throws StorageException;
    
    void remove(int publicationId, int itemId) throws StorageException;
    
    void removeTaxonomyKeywords(int publicationId, int taxonomyId) throws StorageException;
}
