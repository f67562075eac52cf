/* Stand-in for the discovery-service OData client: names a configuration resource of the discovery service. */
package com.telmerex.odata.delivery.configuration;

import com.sdl.delivery.configuration.ResourceDescriptor;

/**
 * Describes a configuration resource held by the discovery service whose ConfigRepository
 * settings are in the given configuration file.
 */
public class ODataResourceDescriptor implements ResourceDescriptor {

    private final String configurationFile;
    private final String name;

    public ODataResourceDescriptor(String configurationFile, String name) {
        this.configurationFile = configurationFile;
        this.name = name;
    }

    public String getConfigurationFile() {
        return configurationFile;
    }

    @Override
    public String getName() {
        return name;
    }
}
