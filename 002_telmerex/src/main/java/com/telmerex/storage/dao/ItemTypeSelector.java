/*
 * Ties each content item type to the selector text that names it, its entity name and its storage
 * location name. toString returns the selector, so concatenating PAGE into a string yields "page",
 * not "PAGE".
 */
package com.telmerex.storage.dao;

/**
 * ItemTypeSelector holds constants for item type selectors option types.
 */
public enum ItemTypeSelector {

    COMPONENT("component", "ComponentMeta", "componentmeta"),
    TEMPLATE("template", "TemplateMeta", "componentpresentationmeta"),
    KEYWORD("keyword", "KeywordMeta", "keywordmeta"),
    PAGE("page", "PageMeta", "pagemeta");

    private String itemSelector;
    private String entityName;
    private String itemLocation;

    /**
     * Binary items have no enum value; these constants give their entity name and location name in
     * the same form.
     */
    public static final String BINARY_ENTITY_NAME = "BinaryMeta";
    public static final String BINARY_ITEM_LOCATION = "binarymeta";

    ItemTypeSelector(String itemSelector, String entityName, String itemLocation) {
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

    @Override
    public String toString() {
        return getItemSelector();
    }
}
