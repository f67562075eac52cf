package com.telmerex.storage.license;

import com.sdl.delivery.configuration.ConfigurationException;
import com.sdl.delivery.configuration.utils.ConditionUtil;
import com.sdl.delivery.licensing.LicenseVerifier;
import com.telmerex.configuration.Configuration;
import com.telmerex.storage.configuration.StorageResourceConfigurationLoader;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * <p>
 * Verifies whether the license file is present and valid, and tells whether
 * the storage product is enabled by the license.
 * </p>
 */
@Component
public class StorageLicenseVerifier {

    private static final String BUILD_VERSION_PROP = "TCD-build-version";

    private static final String CONFIG_LICENSE = "License";

    private static final String DEFAULT_LICENSE_FILE = "cd_licenses.xml";

    private static final String LICENSE_PRODUCT_NAME = "Telmerex CD Broker";

    private static final Logger LOG = LoggerFactory.getLogger(StorageLicenseVerifier.class);

    private static final String PATH_ATTR_NAME = "Location";

    private static final String PRODUCT_NAME = "Telmerex CD Storage";

    @Autowired
    private ConfigurableApplicationContext applicationContext;

    @Autowired
    private StorageResourceConfigurationLoader configurationLoader;

    private LicenseVerifier licenseVerifier = new LicenseVerifier();

    /**
     * Checks the license on start up of the Spring application context.
     * Configuration problems of the license verifier are logged.
     */
    @PostConstruct
    public void init() {
        // The file name is resolved before configure, and every failure while reading it yields
        // the default file.
        String licenseFileName = getLicenseFileName();

        try {
            // The context's close method is handed to the verifier as a callback, giving it a way
            // to shut down the whole application context.
            licenseVerifier.configure(licenseFileName, PRODUCT_NAME, LICENSE_PRODUCT_NAME, BUILD_VERSION_PROP, applicationContext::close);
        } catch (ConfigurationException ex) {
            // Logged and not rethrown, so startup continues; isProductEnabled then reports
            // whatever the unconfigured verifier returns.
            LOG.error(ex.getMessage(), ex);
        }
    }

    /**
     * Gets stored configuration of the storage from configuration manager.
     *
     * @return storage configuration.
     * @throws ConfigurationException
     *             in case of missing configuration or other problems related to
     *             configuration.
     */
    protected Configuration getConfiguration() throws com.telmerex.configuration.ConfigurationException {
        return configurationLoader.getConfiguration();
    }

    /**
     * Gets the license file name from a storage configuration from configuration
     * manager. If there is no license configuration section, or,
     * configuration file name, default license file name will be returned.
     *
     * @return the storage license file name.
     */
    private String getLicenseFileName() {
        // Falls back to cd_licenses.xml when the configuration cannot be read, has no License
        // child, has no Location attribute, has an empty Location, or the attribute cannot be
        // read.
        Configuration storageConfig = null;
        try {
            storageConfig = configurationLoader.getConfiguration();
        } catch (com.telmerex.configuration.ConfigurationException e) {
            LOG.info("Could not read configuration, falling back to default license file {}.", DEFAULT_LICENSE_FILE);
        }

        if (storageConfig != null) {
            Configuration licenseConfig = storageConfig.getChild(CONFIG_LICENSE);

            if (licenseConfig != null && licenseConfig.hasAttribute(PATH_ATTR_NAME)) {
                try {
                    String licenseFilePath = licenseConfig.getAttribute(PATH_ATTR_NAME);

                    if (ConditionUtil.isNullOrEmpty(licenseFilePath)) {
                        return DEFAULT_LICENSE_FILE;
                    } else {
                        return licenseFilePath;
                    }
                } catch (com.telmerex.configuration.ConfigurationException e) {
                    LOG.info("Could not read {} configuration parameter, falling back to default value {}. Reason: {}",
                            CONFIG_LICENSE, DEFAULT_LICENSE_FILE, e.getMessage());
                }
            }
        }

        return DEFAULT_LICENSE_FILE;
    }

    /**
     * Indicates whether delivery services may run while the license allows to do it.
     *
     * @return <code>true</code> when delivery services are allowed to run
     * otherwise <code>false</code>.
     */
    public boolean isProductEnabled() {
        return licenseVerifier.isProductEnabled();
    }
}
