package com.telmerex.configuration;

/**
 * Implemented by objects that are set up from a configuration.
 */
public interface Configurable {

    void configure(Configuration configuration) throws ConfigurationException;
}
