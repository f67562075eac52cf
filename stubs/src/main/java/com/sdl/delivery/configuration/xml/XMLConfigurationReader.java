/* Stand-in for the SDL delivery configuration library: reads XML configurations. */
package com.sdl.delivery.configuration.xml;

import com.sdl.delivery.configuration.Configuration;
import com.sdl.delivery.configuration.ConfigurationException;

import org.xml.sax.InputSource;

/**
 * Reads a {@link Configuration} from XML.
 */
public interface XMLConfigurationReader {

    /**
     * @param name a classpath resource name, or else a file path
     */
    Configuration readConfiguration(String name) throws ConfigurationException;

    Configuration readConfiguration(InputSource source) throws ConfigurationException;
}
