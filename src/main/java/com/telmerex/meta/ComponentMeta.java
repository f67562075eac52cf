package com.telmerex.meta;

/**
 * The metadata of a published component.
 */
public interface ComponentMeta extends Item {

    /**
     * Gets the id of the schema the component is based on.
     *
     * @return the schema id
     */
    int getSchemaId();

    /**
     * Tells whether the component is a multimedia component.
     *
     * @return true for a multimedia component
     */
    boolean isMultimedia();

    /**
     * Gets the author (trustee) of the component.
     *
     * @return the author
     */
    String getAuthor();

    /**
     * Gets the custom metadata of the component.
     *
     * @return the custom metadata, or null
     */
    CustomMeta getCustomMeta();

    /**
     * Gets the id of the namespace of the component's URI. The public meta API has no namespaces of its own, so
     * by default this is the default ("tcm") namespace.
     *
     * @return the namespace id, 1 by default
     */
    default int getNamespaceId() {
        return 1;
    }
}
