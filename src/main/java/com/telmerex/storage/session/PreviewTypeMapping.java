package com.telmerex.storage.session;

/**
 * This enum contains the type mappings used in the preview session
 */
public enum PreviewTypeMapping {
    /**
     * The type mapping for the preview session object.
     */
    PREVIEW_SESSION("PreviewSession"),

    /**
     * The type mapping for the preview session item object.
     */
    PREVIEW_SESSION_ITEM("PreviewSessionItem");

    private final String configurationName;

    /**
     * Constructor storing the configuration name for this type mapping.
     *
     * @param configurationName The configuration name for this type mapping.
     */
    private PreviewTypeMapping(String configurationName) {
        // The name is fixed per constant when the enum is built and never changes afterwards.
        // getConfigurationName therefore always returns the string given in that constant's
        // declaration.
        this.configurationName = configurationName;
    }

    /**
     * Returns the configuration name for this type mapping.
     *
     * @return configurationName The configuration name for this type mapping.
     */
    public String getConfigurationName() {
        return this.configurationName;
    }
}
