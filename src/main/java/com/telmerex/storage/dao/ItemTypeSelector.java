/*
 * Maps each item kind to a selector string, an entity name and a storage location name; binaries
 * have no constant and use the two static names instead.
 */
package com.telmerex.storage.dao;

/**
 * Selector for storage type. Based on a selector is also the item type and item location determined.
 */
public enum ItemTypeSelector {
    COMPONENT("component", "ComponentMeta", "componentmeta"),
    /**
     * TEMPLATE's location is componentpresentationmeta, not a template-named one.
     */
    TEMPLATE("template", "TemplateMeta", "componentpresentationmeta"),
    KEYWORD("keyword", "KeywordMeta", "keywordmeta"),
    PAGE("page", "PageMeta", "pagemeta");

    public static final String BINARY_ENTITY_NAME = "BinaryMeta";
    public static final String BINARY_ITEM_LOCATION = "binarymeta";

    private final String itemSelector;
    private final String entityName;
    private final String itemLocation;

    private ItemTypeSelector(String itemSelector, String entityName, String itemLocation) {
        this.itemSelector = itemSelector;
        this.entityName = entityName;
        this.itemLocation = itemLocation;
    }

    public String getItemSelector() {
        return itemSelector;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getItemLocation() {
        return itemLocation;
    }

    /**
     * Returns the selector, so TEMPLATE prints as template and COMPONENT as component.
     */
    public String toString() {
        return getItemSelector();
    }
}
