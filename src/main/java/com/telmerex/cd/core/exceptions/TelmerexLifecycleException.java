package com.telmerex.cd.core.exceptions;

import com.telmerex.DeliveryException;

/**
 * Thrown when the content delivery kernel cannot be started.
 */
public class TelmerexLifecycleException extends DeliveryException {

    private static final long serialVersionUID = 1L;

    public TelmerexLifecycleException(String message) {
        super(message);
    }

    public TelmerexLifecycleException(String message, Throwable cause) {
        super(message, cause);
    }
}
