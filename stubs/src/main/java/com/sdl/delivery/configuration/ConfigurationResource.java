/* Stand-in for the SDL delivery configuration library: a named configuration loaded from somewhere. */
package com.sdl.delivery.configuration;

import java.util.Date;

/**
 * A named configuration together with the time it was last updated.
 */
public interface ConfigurationResource {

    String getName();

    Configuration getConfiguration();

    /**
     * @return the last update time, or null if unknown
     */
    Date getLastUpdate();
}
