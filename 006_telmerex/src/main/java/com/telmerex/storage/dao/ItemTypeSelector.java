package com.telmerex.storage.dao;

import java.util.Arrays;
import java.util.Optional;

/**
 * Enum for item type selector
 */
public enum ItemTypeSelector {
    COMPONENT("component",
        "ComponentMeta",
        "componentmeta"),

    /**
     * TEMPLATE uses the component presentation location, not a template-named one.
     */
    TEMPLATE("template",
        "TemplateMeta",
        "componentpresentationmeta"),

    KEYWORD("keyword",
        "KeywordMeta",
        "keywordmeta"),

    PAGE("page",
        "PageMeta",
        "pagemeta"),

    PUBLICATION("publication",
        "Publication",
        "publication");

    private final String itemSelector;
    private final String entityName;
    private final String itemLocation;

    /**
     * Binary items have no constant of their own, so their entity name and location are kept here.
     */
    public static final String BINARY_ENTITY_NAME = "BinaryMeta";
    public static final String BINARY_ITEM_LOCATION = "binarymeta";

    ItemTypeSelector(String itemSelector, String entityName, String itemLocation) {
        this.itemSelector = itemSelector;
        this.entityName = entityName;
        this.itemLocation = itemLocation;
    }

    /**
     * @return item selector string
     */
    public String getItemSelector() {
        return itemSelector;
    }

    /**
     * @return entity name
     */
    public String getEntityName() {
        return entityName;
    }

    /**
     * @return item location
     */
    public String getItemLocation() {
        return itemLocation;
    }

    /**
     * Gets correct item type ID for item type selector
     *
     * @return item type ID, or -1 if the selector has none
     */
    public int getItemTypeId() {
        // PUBLICATION falls to the default and yields -1, so callers must check the result before
        // using it as a type id.
        int result;
        switch (this) {
            case COMPONENT:
                result = 16;
                break;
            case TEMPLATE:
                result = 32;
                break;
            case PAGE:
                result = 64;
                break;
            case KEYWORD:
                result = 1024;
                break;
            default:
                result = -1;
        }
        return result;
    }

    /**
     * @return item selector string
     */
    @Override
    public String toString() {
        // Returns the selector string, so of(x.toString()) gives back x.
        return getItemSelector();
    }

    /**
     * Factory method to get proper enum object by {@code itemSelector} string
     *
     * @param itemSelector item selector string
     * @return ItemTypeSelector object
     */
    public static ItemTypeSelector of(String itemSelector) {
        if (itemSelector == null) {
            throw new IllegalArgumentException("ItemSelector parameter should not be null.");
        }
        // Matching is exact and case-sensitive; an unknown selector makes orElseThrow throw
        // NoSuchElementException.
        Optional<ItemTypeSelector> itemTypeSelector = Arrays.stream(ItemTypeSelector.values())
                .filter(value -> itemSelector.equals(value.getItemSelector()))
                .findFirst();
        return itemTypeSelector.orElseThrow();
    }
}
