/*
 * Ties each kind of stored item to the name that storage configuration uses for it. Several
 * StorageManagerFactory overloads turn a constant into that name with getConfigurationName before
 * asking the storage manager for a DAO.
 */
package com.telmerex.storage;

/**
 * Enum of StorageTypeMapping descriptors, each with its configuration name.
 */
public enum StorageTypeMapping
{
    BINARY_CONTENT("Binary"),
    BINARY_META("BinaryMeta"),
    BINARY_VARIANT("BinaryVariant"),
    COMPONENT_LINK_CLICK("ComponentLinkClick"),
    COMPONENT_META("ComponentMeta"),
    COMPONENT_PRESENTATION("ComponentPresentation"),
    COMPONENT_PRESENTATION_META("ComponentPresentationMeta"),
    COMPONENT_VISIT("ComponentVisit"),
    DYNAMIC_LINK("DynamicLinkInfo"),
    ITEM_META("ItemMeta"),
    LINK_INFO("LinkInfo"),
    NAMESPACE("Namespace"),
    PAGE("Page"),
    PAGE_META("PageMeta"),
    /**
     * Configuration names need not match constant names: PAGE_VISIT maps to TrackedPage. Lookups
     * by configuration name must therefore use getConfigurationName, not name().
     */
    PAGE_VISIT("TrackedPage"),
    PUBLICATION("Publication"),
    PUBLICATION_MAPPING("PublicationMapping"),
    PERSONALIZATION("Personalization"),
    QUERY("Query"),
    REFERENCE_ENTRY("Reference"),
    SCHEMA("Schema"),
    TAXONOMY("Taxonomy"),
    TIMEFRAME("Timeframe"),
    XSLT("XSLT");
    
    
    private final String configurationName;
    
    private StorageTypeMapping(final String configurationName) {
        this.configurationName = configurationName;
    }
    
    public String getConfigurationName() {
        return this.configurationName;
    }
}
