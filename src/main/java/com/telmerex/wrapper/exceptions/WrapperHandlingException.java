package com.telmerex.wrapper.exceptions;

import com.telmerex.DeliveryException;

/**
 * A storage wrapper could not handle an object or a DAO call.
 */
public class WrapperHandlingException extends DeliveryException {

    private static final long serialVersionUID = 1L;

    public WrapperHandlingException(String message, Throwable cause) {
        super(message, cause);
    }
}
