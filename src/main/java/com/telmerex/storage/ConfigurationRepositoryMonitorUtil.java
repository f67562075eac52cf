package com.telmerex.storage;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.sdl.delivery.configuration.Configuration;
import com.sdl.delivery.configuration.ConfigurationException;
import com.sdl.delivery.configuration.ConfigurationPath;
import com.sdl.delivery.configuration.ConfigurationResource;
import com.sdl.delivery.configuration.XPathConfigurationPath;
import com.sdl.delivery.configuration.xml.XMLConfigurationReaderImpl;
import com.telmerex.odata.client.BasicODataClientQuery;
import com.telmerex.odata.client.ODataClient;
import com.telmerex.odata.client.ODataClientQuery;
import com.telmerex.odata.datalayer.model.Capability;
import com.telmerex.odata.delivery.configuration.CapabilityResolver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for any operation needed in {@link ConfigurationRepositoryMonitor}
 * All package-private methods
 */
public class ConfigurationRepositoryMonitorUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationRepositoryMonitorUtil.class);

    // one sec
    final static int MILLIS_IN_SECOND = 1000;
    // poll every minute
    final static int POLL_DURATION_DEFAULT = 60 * ConfigurationRepositoryMonitorUtil.MILLIS_IN_SECOND;
    // five minutes by default
    final static int CACHE_EXPIRATION_DEFAULT = 5 * 60 * ConfigurationRepositoryMonitorUtil.MILLIS_IN_SECOND;

    /**
     * If this section is absent, getConfigRepoConfig reports it as not configured and the monitor
     * does not start.
     */
    private static final ConfigurationPath CONFIG_REPO_PATH = new XPathConfigurationPath("/ConfigRepository");
    private static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    private static final CapabilityResolver CAPABILITY_RESOLVER = new CapabilityResolver();

    /**
     * Read all the Storage Configuration settings using the appropriate {@link XMLConfigurationReaderImpl}
     *
     * @param storageConfigFileName Absolute path to the file with the Storage Configuration settings
     * @return a {@link Configuration} instance with all the Storage Configuration settings; null if not possible to read
     */
    static Configuration readStorageConfig(String storageConfigFileName) {
        // Null and empty names both return null without attempting a read.
        if (!Strings.isNullOrEmpty(storageConfigFileName)) {
            try {
                return new XMLConfigurationReaderImpl().readConfiguration(storageConfigFileName);
            } catch (ConfigurationException e) {
                LOG.error("Not possible to read Storage Configuration settings in '{}'", storageConfigFileName, e);
                return null;
            }
        } else {
            LOG.error("Storage Configuration file not provided");
            return null;
        }
    }

    /**
     * Retrieve the Configuration Repository settings (if set)
     *
     * @param storageConfig
     * @return a {@link Configuration} instance with all the Configuration Repository settings; null if not configured
     */
    static Configuration getConfigRepoConfig(Configuration storageConfig) {
        if (storageConfig != null) {
            try {
                return storageConfig.getConfiguration(CONFIG_REPO_PATH);
            } catch (ConfigurationException e) {
                // A missing section is treated as normal (info level) rather than as an error.
                LOG.info("Configuration Repository not configured");
                return null;
            }

        } else {
            LOG.error("Storage Configuration not provided");
            return null;
        }
    }

    /**
     * Check if a Configuration Resource held in cache should be reloaded and, consequently, Observers notified
     * (generally if it has a newer version broadcast in its Capability)
     *
     * @param cachedResource The Configuration Resource to check
     * @param capability     The tickle (System Capability) holding the potential newer date
     * @return true if the cached configuration resource should to be reloaded
     */
    static boolean shouldReload(ConfigurationResource cachedResource, Capability capability) {
        if (cachedResource != null && capability != null) {
            final Date resourceLastUpdate = cachedResource.getLastUpdate();
            if (resourceLastUpdate == null) {
                // fail-safe: if no timestamp, better reloading to recover the situation
                LOG.error("No last update time in cached resource '{}'. Reload to recover", cachedResource.getName());
                // With no cached timestamp, reload whenever the capability has one. Returning
                // false when both are missing keeps a null time from reaching
                // loadResourceAndNotify.
                return capability.getLastUpdateTime() != null;
            } else {
                final Long capabilityLastUpdate = capability.getLastUpdateTime();
                if (capabilityLastUpdate == null) {
                    // fail-safe: if no timestamp, better not reloading to avoid unpredicted behaviours
                    LOG.error("No last update time in capability of type '{}'", capability.getClass().getName());
                } else {
                    final long resourceLastUpdateValue = resourceLastUpdate.getTime();
                    final long capabilityLastUpdateValue = capabilityLastUpdate;
                    LOG.debug("Last update time in cached configuration resource = '{}'", formatDate(resourceLastUpdateValue));
                    LOG.debug("Last update time in capability = '{}'", formatDate(capabilityLastUpdateValue));
                    // Reloads only when strictly newer: cached 1000 with capability 1000 gives
                    // false, and with capability 2000 gives true.
                    return resourceLastUpdateValue < capabilityLastUpdateValue;
                }
            }
        } else {
            LOG.warn("Either no cached configuration resource or capability (tickle) provided");
        }
        // Reached for null inputs and for a capability without a timestamp.
        return false;
    }

    /**
     * Load the System Capability associated to an Configuration Resource name
     *
     * @param oDataClient  OData Client instance to perform the request
     * @param resourceName The Configuration Resource name used to retrieve the Capability to load
     * @return The System Capability associated with the Configuration Resource name; null if not retrievable
     */
    static Capability loadCapabilityTickle(ODataClient oDataClient, String resourceName) {
        // A resource name that resolves to no type returns null without any query.
        Class<?> capabilityType = CAPABILITY_RESOLVER.resolveByResourceName(resourceName);
        if (capabilityType != null) {
            ODataClientQuery oDataCapabilityQuery = new BasicODataClientQuery.Builder().withEntityType(capabilityType).build();
            List<?> entities = oDataClient.getEntities(oDataCapabilityQuery);
            // Exactly one entity is required; zero or several both give null, so the resource is
            // skipped for that round.
            if (entities != null && entities.size() == 1) {
                return (Capability) Iterables.getOnlyElement(entities); // we know there's only one
            } else {
                LOG.warn("Either no capability or more than one found for resource name '{}'. Skipped", resourceName);
            }
        }
        return null;
    }

    /**
     * Format a date given its numeric value in milliseconds
     *
     * @param millis
     * @return The formatted date string to be used in logs
     */
    static String formatDate(long millis) {
        return DATE_FORMATTER.format(new Date(millis));
    }

    /**
     * Convert milliseconds to seconds
     *
     * @param millis
     * @return the numeric seconds value
     */
    static long millisToSeconds(long millis) {
        // Integer division: 1500 ms gives 1.
        return millis / MILLIS_IN_SECOND;
    }
}
