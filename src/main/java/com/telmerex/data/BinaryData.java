package com.telmerex.data;

import java.io.IOException;

/**
 * The content of a published binary (one variant of it) with the ids it belongs to.
 */
public interface BinaryData {

    int getPublicationId();

    /**
     * Gets the item id of the binary.
     *
     * @return the binary id
     */
    int getId();

    /**
     * Gets the variant id of the binary.
     *
     * @return the variant id, or null when the binary has no variant
     */
    String getVariantId();

    /**
     * Gets the content.
     *
     * @return the bytes of the binary
     * @throws IOException if the content cannot be read
     */
    byte[] getBytes() throws IOException;
}
