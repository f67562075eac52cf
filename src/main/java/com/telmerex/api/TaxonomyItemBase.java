package com.telmerex.api;

/**
 * Marker for the taxonomy item (keyword, structure group) entities of the storage layer.
 */
public interface TaxonomyItemBase {
}
