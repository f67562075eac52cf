package com.telmerex.storage.filesystem;

import java.io.File;

/**
 * A file of the filesystem storage written in a transaction: the file itself, in the storage, and its copy in the
 * transaction's temporary folder, which takes its place when the transaction commits.
 */
public class TransactionalFile extends File {

    private static final long serialVersionUID = 1L;

    private final File tempFile;

    private final File documentRoot;

    private final String relativePath;

    public TransactionalFile(File tempRoot, File storageRoot, String relativePath) {
        super(storageRoot, relativePath);
        this.tempFile = new File(new File(tempRoot, storageRoot.getPath().replace(':', '_')), relativePath);
        this.documentRoot = storageRoot;
        this.relativePath = relativePath;
    }

    public File getTempFile() {
        return tempFile;
    }

    /**
     * @return the storage folder the relative path starts from
     */
    public File getDocumentRoot() {
        return documentRoot;
    }

    public String getRelativePath() {
        return relativePath;
    }
}
