package com.telmerex.storage;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the storage configuration.
 */
public class StorageConfigurationLoader {

    private static final Logger LOG = LoggerFactory.getLogger(StorageConfigurationLoader.class);

    /**
     * File name used by the no-argument constructor.
     */
    private static final String STORAGE_CONFIG_FILENAME = "cd_storage_conf.xml";

    private String storageConfigurationFile;

    private Configuration loadedConfiguration;

    public StorageConfigurationLoader() throws ConfigurationException {
        this(STORAGE_CONFIG_FILENAME);
    }

    /**
     * This constructor just takes another filename.
     *
     * @param storageConfigurationFile The filename or path to the configuration file.
     * @throws ConfigurationException
     */
    protected StorageConfigurationLoader(String storageConfigurationFile) throws ConfigurationException {
        this.storageConfigurationFile = storageConfigurationFile;
        // The file is read once, eagerly, during construction. A read failure throws
        // ConfigurationException, so no loader is created.
        loadConfiguration();
    }

    /**
     * This sets up the StorageConfigurationLoader by getting the storage configuration.
     *
     * @throws ConfigurationException
     */
    private void loadConfiguration() throws ConfigurationException {
        LOG.debug("Attempt loading storage configuration file: {}", storageConfigurationFile);
        loadedConfiguration = new XMLConfigurationReader().readConfiguration(storageConfigurationFile);
    }

    /**
     * Gets the configuration set up by the loader.
     *
     * @return the loaded configuration.
     */
    public Configuration getConfiguration() {
        // Returns what was read at construction; the file is not read again.
        return this.loadedConfiguration;
    }
}
