package com.telmerex.broker;

import com.telmerex.DeliveryException;

/**
 * Thrown when the storage layer cannot read or write an item.
 */
public class StorageException extends DeliveryException {

    private static final long serialVersionUID = 1L;

    public StorageException(String message) {
        super(message);
    }

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }

    public StorageException(Throwable cause) {
        super(cause);
    }
}
