/*
 * Caches each parsed configuration by file name in a concurrent map, so XMLConfigurationReader
 * parses a file only when it is not cached yet. As a Spring component, one instance is shared by
 * its users.
 */
package com.telmerex.cd.core.configuration;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Loads the configuration files of the kernel's components, once each, from the class path or the file system.
 */
@Component
public class ConfigurationLoader {

    private final Map<String, Configuration> configurations = new ConcurrentHashMap<>();

    /**
     * The schema name is not part of the cache key, so a later call for the same file with another
     * schema gets the configuration read first. A failed read throws before the put, so nothing is
     * cached and the next call reads the file again.
     */
    public Configuration getConfiguration(String fileName, String schemaName) throws ConfigurationException {
        Configuration configuration = configurations.get(fileName);
        if (configuration == null) {
            configuration = new XMLConfigurationReader().readConfiguration(fileName, schemaName);
            configurations.put(fileName, configuration);
        }
        return configuration;
    }
}
