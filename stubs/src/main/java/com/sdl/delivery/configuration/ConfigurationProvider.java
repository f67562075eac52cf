/* Stand-in for the SDL delivery configuration library: loads configuration resources. */
package com.sdl.delivery.configuration;

/**
 * Loads the configuration resource a {@link ResourceDescriptor} describes.
 */
public interface ConfigurationProvider {

    /**
     * @return the resource, or null if this provider has none for the descriptor
     * @throws ConfigurationException if the resource cannot be read
     */
    ConfigurationResource provide(ResourceDescriptor descriptor) throws ConfigurationException;
}
