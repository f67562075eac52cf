/*
 * Unchecked counterpart of DeliveryException with the same four constructors, which pass message
 * and cause straight to RuntimeException, so callers need not declare it.
 */
package com.telmerex;

/**
 * Unchecked exception of the content delivery back end.
 */
public class DeliveryRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DeliveryRuntimeException() {
    }

    public DeliveryRuntimeException(String message) {
        super(message);
    }

    public DeliveryRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public DeliveryRuntimeException(Throwable cause) {
        super(cause);
    }
}
