package com.telmerex.broker;

/**
 * Thrown when an entity with the same key already exists in the storage.
 */
public class DuplicateKeyException extends StorageException {

    private static final long serialVersionUID = 1L;

    public DuplicateKeyException(String message) {
        super(message);
    }
}
