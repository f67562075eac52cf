/*
 * A Spring component that supplies the hooks of the shared licence check for the storage layer.
 * These are the location of the build properties, its own product name, the product the licence
 * must enable, and the configuration read through the injected loader.
 */
package com.telmerex.storage.license;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.storage.configuration.StorageResourceConfigurationLoader;

import java.net.URL;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The licence check of the storage layer: the licence named in cd_storage_conf.xml must enable the broker.
 */
@Component
public class StorageLicenseChecker extends BaseLicenseChecker {

    @Autowired
    private StorageResourceConfigurationLoader configurationLoader;

    public StorageLicenseChecker() {
        super(false);
    }

    @Override
    URL getManifestURL() {
        return getClass().getClassLoader().getResource("META-INF/build.properties");
    }

    @Override
    String getProductName() {
        return "Telmerex CD Storage";
    }

    @Override
    String getLicenseProductName() {
        return "Telmerex CD Broker";
    }

    @Override
    Configuration getConfiguration() throws ConfigurationException {
        // Relies on Spring having injected the loader; on an instance created with new, this
        // throws NullPointerException.
        return configurationLoader.getConfiguration();
    }
}
