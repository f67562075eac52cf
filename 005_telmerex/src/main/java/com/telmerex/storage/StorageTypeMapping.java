package com.telmerex.storage;

/**
 * Defines the list of storage DAO type mappings available for use.
 *
 */
public enum StorageTypeMapping {
    BINARY_CONTENT("Binary"), // BinaryContent
    BINARY_META("BinaryMeta"), // BinaryContent
    BINARY_VARIANT("BinaryVariant"), // BinaryContent
    COMPONENT_LINK_CLICK("ComponentLinkClick"), //ComponentLinkClickCount
    COMPONENT_META("ComponentMeta"), //ItemMeta
    COMPONENT_PRESENTATION("ComponentPresentation"), //ComponentPresentation
    COMPONENT_PRESENTATION_META("ComponentPresentationMeta"),//ComponentPresentationMeta
    COMPONENT_VISIT("ComponentVisit"), //ComponentVisitCount
    DYNAMIC_LINK("DynamicLinkInfo"),
    ITEM_META("ItemMeta"), //ItemMeta
    LINK_INFO("LinkInfo"),
    PAGE("Page"), //Page
    PAGE_META("PageMeta"), //PageMeta
    /**
     * The configuration name differs from the constant name here. Lookups go by the string, so
     * renaming the constant alone changes nothing.
     */
    PAGE_VISIT("TrackedPage"), //PageVisitCount
    PUBLICATION("Publication"), //Publication
    PUBLICATION_MAPPING("PublicationMapping"),
    PERSONALIZATION("Personalization"), //ComponentPresentationMeta_personalize
    QUERY("Query"), //Query Performance Monitoring
    REFERENCE_ENTRY("Reference"), //ReferenceEntry
    SCHEMA("Schema"), //XmlSchema
    TAXONOMY("Taxonomy"), //Keyword
    TIMEFRAME("Timeframe"),//TimeFrame
    XSLT("XSLT"); //Xslt

    /**
     * This is the name the storage configuration uses. StorageManagerFactory passes this string
     * on, never the enum itself.
     */
    private final String configurationName;

    private StorageTypeMapping(String configurationName) {
        this.configurationName = configurationName;
    }

    /**
     * This value must match a type mapping the storage configuration knows about.
     */
    public String getConfigurationName() {
        return configurationName;
    }
}
