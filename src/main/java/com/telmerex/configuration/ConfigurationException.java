package com.telmerex.configuration;

import com.telmerex.DeliveryException;

/**
 * Thrown when a configuration cannot be read or misses a required value.
 */
public class ConfigurationException extends DeliveryException {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
