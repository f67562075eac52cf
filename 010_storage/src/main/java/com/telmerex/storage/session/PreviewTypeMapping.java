package com.telmerex.storage.session;

/**
 * Mapping of preview storage entities to configuration names.
 */
public enum PreviewTypeMapping {

    /** Preview session. */
    PREVIEW_SESSION("PreviewSession"),

    /** Preview session item. */
    PREVIEW_SESSION_ITEM("PreviewSessionItem"),

    /** Preview session to publication mapping. */
    PREVIEW_SESSION_PUBLICATION_MAPPING("PreviewSessionPublicationMapping");

    /**
     * Each constant has a fixed name that getConfigurationName returns unchanged, so renaming a
     * constant does not change the name used in configuration.
     */
    private final String configurationName;

    /** Constructor.
     * @param configurationName name used in configuration.
     */
    PreviewTypeMapping(String configurationName) {
        this.configurationName = configurationName;
    }

    /**
     * @return configuration name for this object type.
     */
    public String getConfigurationName() {
        return configurationName;
    }

}
