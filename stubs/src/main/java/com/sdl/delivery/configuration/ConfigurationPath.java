/* Stand-in for the SDL delivery configuration library: a path to a part of a configuration. */
package com.sdl.delivery.configuration;

/**
 * Locates a child configuration inside a {@link Configuration}.
 */
public interface ConfigurationPath {

    /**
     * @return the path expression
     */
    String getPath();
}
