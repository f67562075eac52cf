package com.telmerex.broker;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.storage.StorageManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The legacy broker: holds the broker's global configuration and tells whether the licence enables the product.
 * The configuration is cd_broker_conf.xml when it is on the class path, else the storage configuration.
 */
@Deprecated
public class Broker {

    private static final Logger LOG = LoggerFactory.getLogger(Broker.class);

    private static final String BROKER_CONFIGURATION_FILE = "cd_broker_conf.xml";

    private static Broker instance;

    private final Configuration globalConfiguration;

    protected Broker() throws ConfigurationException {
        if (Broker.class.getClassLoader().getResource(BROKER_CONFIGURATION_FILE) != null) {
            LOG.info("Reading the broker configuration from " + BROKER_CONFIGURATION_FILE);
            globalConfiguration = new XMLConfigurationReader().readConfiguration(BROKER_CONFIGURATION_FILE);
        } else {
            globalConfiguration = StorageManagerFactory.getConfiguration();
        }
    }

    public static synchronized Broker getInstance() throws ConfigurationException {
        if (instance == null) {
            instance = new Broker();
        }
        return instance;
    }

    public Configuration getGlobalConfiguration() {
        return globalConfiguration;
    }

    /**
     * @return whether the licence enables the product, as the storage layer's licence check tells
     */
    public boolean isProductEnabled() {
        return StorageManagerFactory.isProductEnabled();
    }

    /**
     * Releases the singleton instance; the next call of {@link #getInstance()} reads the configuration again.
     */
    public void flushInstance() {
        synchronized (Broker.class) {
            instance = null;
        }
    }
}
