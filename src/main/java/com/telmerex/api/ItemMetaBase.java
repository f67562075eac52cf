package com.telmerex.api;

/**
 * Marker for the item metadata (component, template) entities of the storage layer.
 */
public interface ItemMetaBase {
}
