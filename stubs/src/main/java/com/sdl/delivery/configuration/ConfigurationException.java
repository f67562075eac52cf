/* Stand-in for the SDL delivery configuration library: checked exception for configuration problems. */
package com.sdl.delivery.configuration;

/**
 * Thrown when a configuration cannot be read or a requested part of it is missing.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
