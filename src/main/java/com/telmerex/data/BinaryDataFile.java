package com.telmerex.data;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Binary content stored in a file; the bytes are read from the file on each call.
 */
public class BinaryDataFile implements BinaryData {

    private final int publicationId;

    private final int id;

    private final File file;

    private final String variantId;

    /**
     * Creates binary content backed by a file.
     *
     * @param publicationId the publication id
     * @param id the binary id
     * @param file the file holding the content
     * @param variantId the variant id, or null
     */
    public BinaryDataFile(int publicationId, int id, File file, String variantId) {
        this.publicationId = publicationId;
        this.id = id;
        this.file = file;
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

    /**
     * Reads the content from the file.
     *
     * @return the bytes of the file
     * @throws IOException if the file cannot be read
     */
    @Override
    public byte[] getBytes() throws IOException {
        return Files.readAllBytes(file.toPath());
    }
}
