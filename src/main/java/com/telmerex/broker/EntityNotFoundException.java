package com.telmerex.broker;

/**
 * Thrown when a requested entity does not exist in the storage.
 */
public class EntityNotFoundException extends StorageException {

    private static final long serialVersionUID = 1L;

    public EntityNotFoundException(String message) {
        super(message);
    }
}
