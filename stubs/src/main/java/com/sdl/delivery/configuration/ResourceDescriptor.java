/* Stand-in for the SDL delivery configuration library: describes a configuration resource to load. */
package com.sdl.delivery.configuration;

/**
 * Describes which configuration resource a {@link ConfigurationProvider} should load.
 */
public interface ResourceDescriptor {

    /**
     * @return the name of the resource
     */
    String getName();
}
