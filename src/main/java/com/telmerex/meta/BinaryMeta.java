package com.telmerex.meta;

/**
 * The metadata of a published binary (one variant of it): where it is stored and where the web site serves it.
 */
public interface BinaryMeta {

    /**
     * Gets the item id of the binary.
     *
     * @return the item id
     */
    long getId();

    /**
     * Gets the id of the publication the binary is published to.
     *
     * @return the publication id
     */
    int getPublicationId();

    /**
     * Gets the variant id of the binary.
     *
     * @return the variant id, or null when the binary has no variant
     */
    String getVariantId();

    /**
     * Gets the path of the binary in the storage.
     *
     * @return the path
     */
    String getPath();

    /**
     * Gets the path under which the web site serves the binary.
     *
     * @return the URL path, or the storage path when no URL path is set
     */
    String getURLPath();

    /**
     * Gets the type of the binary (its MIME type).
     *
     * @return the type
     */
    String getType();

    /**
     * Gets the description of the binary.
     *
     * @return the description
     */
    String getDescription();

    /**
     * Gets the id of the structure group the binary is published in.
     *
     * @return the structure group id, or null
     */
    String getStructureGroupId();

    /**
     * Tells whether the binary is the content of a component (a multimedia component) rather than a binary
     * that a template added.
     *
     * @return true for the binary of a component
     */
    boolean isComponent();
}
