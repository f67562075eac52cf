package com.telmerex.data;

/**
 * Binary content held in memory.
 */
public class BinaryDataBuffer implements BinaryData {

    private final int publicationId;

    private final int id;

    private final byte[] bytes;

    private final String variantId;

    /**
     * Creates binary content from bytes.
     *
     * @param publicationId the publication id
     * @param id the binary id
     * @param bytes the content
     * @param variantId the variant id, or null
     */
    public BinaryDataBuffer(int publicationId, int id, byte[] bytes, String variantId) {
        this.publicationId = publicationId;
        this.id = id;
        this.bytes = bytes;
        this.variantId = variantId;
    }

    @Override
    public int getPublicationId() {
        return publicationId;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getVariantId() {
        return variantId;
    }

    @Override
    public byte[] getBytes() {
        return bytes;
    }
}
