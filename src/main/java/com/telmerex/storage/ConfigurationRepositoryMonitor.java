package com.telmerex.storage;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.sdl.delivery.configuration.Configuration;
import com.sdl.delivery.configuration.ConfigurationException;
import com.sdl.delivery.configuration.ConfigurationProvider;
import com.sdl.delivery.configuration.ConfigurationResource;
import com.sdl.delivery.configuration.ResourceDescriptor;
import com.sdl.delivery.configuration.Value;
import com.telmerex.odata.client.BasicODataClientComponentsProvider;
import com.telmerex.odata.client.ODataClient;
import com.telmerex.odata.client.exception.ODataClientRuntimeException;
import com.telmerex.odata.datalayer.model.Capability;
import com.telmerex.odata.datalayer.model.ContentServiceCapability;
import com.telmerex.odata.datalayer.model.DeployerCapability;
import com.telmerex.odata.datalayer.model.KeyValuePair;
import com.telmerex.odata.datalayer.model.PreviewWebServiceCapability;
import com.telmerex.odata.datalayer.model.WebCapability;
import com.telmerex.odata.delivery.configuration.CapabilityResolver;
import com.telmerex.odata.delivery.configuration.ClientPropertiesBuilder;
import com.telmerex.odata.delivery.configuration.ODataClientFactory;
import com.telmerex.odata.delivery.configuration.ODataClientFactoryImpl;
import com.telmerex.odata.delivery.configuration.ODataConfigurationProvider;
import com.telmerex.odata.delivery.configuration.ODataResourceDescriptor;
import com.telmerex.odata.delivery.configuration.TelmerexConfigurationResource;
import com.telmerex.odata.delivery.configuration.cache.CacheProvider;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Properties;

import javax.cache.Cache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Monitor to check for any update in an Configuration Repository associated to a Web Application.
 * <br/>
 * The monitor queries the Capability for the Configuration Repository and checks the last update timestamp. If the cached Configuration Resource
 * has a timestamp older than the one in the Capability, a new Resource with the appropriate name is retrieved and the Observers notified.
 * <p/>
 */
@Component
public class ConfigurationRepositoryMonitor extends Observable {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationRepositoryMonitor.class);

    /**
     * Entity classes handed to the OData client built in setupODataClient.
     */
    private static final List<String> EDM_ENTITIES = Lists.newArrayList(PreviewWebServiceCapability.class.getName(),
            ContentServiceCapability.class.getName(), DeployerCapability.class.getName(), WebCapability.class.getName(),
            KeyValuePair.class.getName());

    /**
     * Upper bound, in milliseconds, on how long stop() waits; the join can return while the thread
     * is still running.
     */
    private static final long WAIT_THREAD_DIE = 5000L;
    private static final String CONFIG_VALUE_SERVICE_URI = "ServiceUri";
    private static final String CONFIG_VALUE_POLL_DURATION = "ServiceMonitorPollDuration";

    private static final String CONFIG_VALUE_PROXY_HOST = "ServiceProxyHostName";
    private static final String CONFIG_VALUE_PROXY_PORT = "ServiceProxyPort";

    private String storageConfigFileName;

    private String serviceUri;
    /**
     * Held in milliseconds; it is replaced only when ServiceMonitorPollDuration is configured, and
     * that setting is read in seconds.
     */
    private long pollInterval = ConfigurationRepositoryMonitorUtil.POLL_DURATION_DEFAULT;

    private final ODataClientFactory clientFactory = new ODataClientFactoryImpl();
    private final CapabilityResolver capabilityResolver = new CapabilityResolver();
    private ODataClient oDataClient;

    private final CacheProvider cacheProvider = new CacheProvider();
    private Cache<Serializable, ConfigurationResource> configResourceCache;

    private Thread monitor;

    private String proxyHost;
    private int proxyPort;

    /**
     * Initialise and start the Configuration Repository Monitor.
     *
     * @param storageConfigFileName Absolute path to the file with the Storage Configuration settings
     * @throws ConfigurationException
     */
    public void start(String storageConfigFileName) throws ConfigurationException {
        // setUp returns false on any missing or unreadable setting, and then no thread starts.
        // setUp runs before the monitor check, so a second call still re-reads the settings and
        // rebuilds the client and cache that a running thread uses.
        if (setUp(storageConfigFileName)) {
            // does not run if setUp do not return true
            if (monitor == null) {
                monitor = new Monitor();
                monitor.start();
                LOG.info("Configuration Repository Monitor configured and started");
            } else {
                LOG.warn("Configuration Repository Monitor already started");
            }
        }
    }

    /**
     * One time setup to initialise parameters based on Storage Configuration settings:
     * <ul>
     * <li>The service URI to which the Monitor is going to connect to (REQUIRED)</li>
     * <li>The polling interval between a check and another (OPTIONAL; default is 1 min)</li>
     * </ul>
     * <p/>
     * Also sets up the OData client used to access the OData service on the Content Delivery side
     *
     * @param storageConfigFileName Absolute path to the file with the Storage Configuration settings
     * @return true if the set up has gone fine and the Monitor is safe to go; false otherwise
     */
    private boolean setUp(String storageConfigFileName) {
        LOG.info("Configuration Repository Monitor setting up. Getting settings from '{}'", storageConfigFileName);
        final Configuration storageConfig = ConfigurationRepositoryMonitorUtil.readStorageConfig(storageConfigFileName);
        if (storageConfig != null) {
            final Configuration configRepoConfig = ConfigurationRepositoryMonitorUtil.getConfigRepoConfig(storageConfig);
            if (configRepoConfig != null) {
                try {
                    // The service URI is the only required setting; the others fall back to
                    // defaults or stay unset.
                    Value configValueServiceUri = configRepoConfig.getValue(CONFIG_VALUE_SERVICE_URI);
                    if (configValueServiceUri == null) {
                        LOG.error("Service URI not configured in '{}'", storageConfigFileName);
                        return false;
                    }
                    serviceUri = configValueServiceUri.asString();
                    // Order matters: setupProxy must run before setupODataClient, which reads
                    // proxyHost and proxyPort.
                    setupPollInterval(configRepoConfig);
                    setupCache(configRepoConfig);
                    setupProxy(configRepoConfig, storageConfigFileName);
                    setupODataClient();
                    // Assigned only after every step succeeded; the thread passes it to
                    // ODataResourceDescriptor when it loads a resource.
                    this.storageConfigFileName = storageConfigFileName;
                    return true;
                } catch (ConfigurationException e) {
                    LOG.error("Not possible to read Service URI in '{}'", storageConfigFileName);
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Stop the Monitor by interrupting the Thread and waiting for its death.
     *
     * @throws InterruptedException
     */
    public void stop() throws InterruptedException {
        if (monitor != null) {
            LOG.info("Stopping Configuration Repository Monitor...");
            // If the thread is sleeping, the interrupt wakes it and ends the loop. If it arrives
            // mid-poll, the flag stays set, the next sleep throws at once, and the loop ends after
            // the current round.
            monitor.interrupt();
            LOG.info("Configuration Repository Monitor interrupted, to die in {} seconds", ConfigurationRepositoryMonitorUtil.millisToSeconds(WAIT_THREAD_DIE));
            // Waits at most WAIT_THREAD_DIE (5000 ms, logged as 5 seconds). The monitor field
            // keeps its reference, so a later start only logs a warning.
            monitor.join(WAIT_THREAD_DIE);
            LOG.info("Configuration Repository Monitor stopped");
        } else {
            LOG.warn("Configuration Repository Monitor already stopped");
        }
    }

    /**
     * @return true if the Monitor is alive
     */
    public boolean isAlive() {
        // False before start and once the thread has ended.
        return monitor != null && monitor.isAlive();
    }

    /**
     * Setup the OData client with potential Proxy properties
     */
    private void setupODataClient() {
        Properties clientProperties;
        // Proxy settings apply only when a non-empty host is set; a port configured on its own is
        // ignored.
        if (!Strings.isNullOrEmpty(proxyHost)) {
            clientProperties = new ClientPropertiesBuilder().withServiceUri(serviceUri).
                    withProxyHostName(proxyHost).withProxyPort(proxyPort).build();
        } else {
            clientProperties = new ClientPropertiesBuilder().withServiceUri(serviceUri).build();
        }
        oDataClient = clientFactory.create(new BasicODataClientComponentsProvider(EDM_ENTITIES, clientProperties));
    }

    /**
     * Setup the polling interval based on the configuration
     *
     * @param configRepoConfig
     * @throws ConfigurationException
     */
    private void setupPollInterval(Configuration configRepoConfig) throws ConfigurationException {
        final Value configValuePollInterval = configRepoConfig.getValue(CONFIG_VALUE_POLL_DURATION);
        if (configValuePollInterval != null) {
            // A value of 30 gives 30 * 1000 = 30000 ms.
            pollInterval = configValuePollInterval.asLong() * ConfigurationRepositoryMonitorUtil.MILLIS_IN_SECOND;
        } else {
            LOG.info("Polling interval not configured. Using default '{}'", ConfigurationRepositoryMonitorUtil.millisToSeconds(pollInterval));
        }
    }

    private void setupProxy(Configuration configRepoConfig, String storageConfigFileName) throws ConfigurationException {
        final Value configValueProxyHost = configRepoConfig.getValue(CONFIG_VALUE_PROXY_HOST);
        if (configValueProxyHost != null) {
            String proxyHostValue = configValueProxyHost.asString();
            // An empty host is logged and leaves proxyHost unset, so the client uses no proxy.
            if (!Strings.isNullOrEmpty(proxyHostValue)) {
                proxyHost = proxyHostValue;
            } else {
                LOG.warn("Proxy host not properly configured. Check settings in '{}'", storageConfigFileName);
            }
        } else {
            LOG.info("Proxy host not configured");
        }
        final Value configValueProxyPort = configRepoConfig.getValue(CONFIG_VALUE_PROXY_PORT);
        if (configValueProxyPort != null) {
            // Read as a BigInteger and narrowed to int; when absent, proxyPort stays 0.
            proxyPort = configValueProxyPort.asBigInteger().intValue();
        } else {
            LOG.info("Proxy port not configured");
        }
    }

    /**
     * Setup the cache with the same configuration settings used by the same Web Application in the Content Delivery side
     *
     * @param configRepoConfig
     * @throws ConfigurationException
     */
    private void setupCache(Configuration configRepoConfig) throws ConfigurationException {
        cacheProvider.configure(new ClientPropertiesBuilder(configRepoConfig).build(), false);
        // Keyed by resource name. The cached resource's timestamp decides whether a resource is
        // reloaded.
        configResourceCache = cacheProvider.provideCacheForClass(Serializable.class, ConfigurationResource.class);
    }

    /**
     * Thread running the Configuration Repository Monitor
     */
    private class Monitor extends Thread {

        private boolean isRunning;

        @Override
        public void run() {
            LOG.info("Configuration Repository Monitor running");
            isRunning = true;
            // Each round checks every resource name and then sleeps. If the service is
            // unreachable, the remaining names in that round are skipped and retried after the
            // interval.
            while (isRunning) {
                try {
                    for (String resourceName : capabilityResolver.getResourceNames()) {
                        monitorResource(resourceName);
                    }
                } catch (ODataClientRuntimeException e) {
                    LOG.error("Service not reachable. Check service at '{}' is up and running'", serviceUri, e);
                }
                waitPollInterval();
            }
        }

        /**
         * Monitor a Configuration Resource changes by compare timestamps between the one in the Configuration Resource
         * held in cache and the one retrieved from the associated Capability tickle
         *
         * @param resourceName
         */
        private void monitorResource(String resourceName) {
            LOG.debug("Checking configuration resource '{}' at '{}'",
                    resourceName, ConfigurationRepositoryMonitorUtil.formatDate(System.currentTimeMillis()));
            /*
             * Load the newest (relevant) tickle - these no need to be cached
             */
            final Capability capability = ConfigurationRepositoryMonitorUtil.loadCapabilityTickle(oDataClient, resourceName);
            // A null capability (none found, or more than one) skips the resource until the next
            // round.
            if (capability != null) {
                final Long lastUpdateTime = capability.getLastUpdateTime();
                final boolean isConfigurationResourceInCache = configResourceCache.containsKey(resourceName);
                // A resource missing from the cache (never loaded, flushed or expired) is loaded
                // whenever the capability has a timestamp.
                if (isConfigurationResourceInCache) {
                    ConfigurationResource cachedConfigResource = configResourceCache.get(resourceName);
                    LOG.debug("Configuration resource '{}' retrieved from cache.", resourceName);
                    if (ConfigurationRepositoryMonitorUtil.shouldReload(cachedConfigResource, capability)) {
                        LOG.info("Reloading resource '{}' and notifying observers", resourceName);
                        // shouldReload returns true only when the capability has a timestamp, so
                        // unboxing lastUpdateTime to long cannot hit null here.
                        loadResourceAndNotify(resourceName, lastUpdateTime);
                    }
                } else if (lastUpdateTime != null) {
                    // no resource in cache but a proper date available - load and notify observers
                    LOG.info("Cache empty or flushed for resource '{}'. Loading and notifying observers", resourceName);
                    // Guarded by the null check above, so unboxing is safe.
                    loadResourceAndNotify(resourceName, lastUpdateTime);
                } else {
                    LOG.error("No last update time available for capability '{}'", resourceName);
                }
            }
        }

        /**
         * The capability's time, not the resource's own, is stamped as lastUpdate. The next round
         * then compares equal and skips the reload until the capability advances.
         */
        private void loadResourceAndNotify(String resourceName, long lastUpdateTime) {
            try {
                LOG.debug("Loading resource '{}' with last update time '{}'", resourceName, ConfigurationRepositoryMonitorUtil.formatDate(lastUpdateTime));
                final ResourceDescriptor resourceDescriptor = new ODataResourceDescriptor(storageConfigFileName, resourceName);
                final ConfigurationProvider configurationProvider = new ODataConfigurationProvider();
                final ConfigurationResource configResource = configurationProvider.provide(resourceDescriptor);
                if (configResource != null) {
                    final TelmerexConfigurationResource telmerexConfiguration =
                            new TelmerexConfigurationResource.Builder().
                                    name(configResource.getName()).
                                    configuration(configResource.getConfiguration()).
                                    lastUpdate(new Date(lastUpdateTime)).
                                    build();
                    LOG.debug("Updating cache for resource '{}', last update time '{}'", resourceName, ConfigurationRepositoryMonitorUtil.formatDate(lastUpdateTime));
                    // The cache is written before observers are notified.
                    configResourceCache.put(resourceName, telmerexConfiguration);
                    // Required: Observable.notifyObservers does nothing unless the changed flag is
                    // set, and it clears the flag after notifying.
                    setChanged();
                    notifyObservers(telmerexConfiguration);
                } else {
                    LOG.error("Not possible to load configuration resource for resource name '{}'", resourceName);
                }
            } catch (ConfigurationException e) {
                LOG.error("An error occurred while trying to load the configuration resource '{}'", resourceName, e);
            }
        }

        private void waitPollInterval() {
            try {
                Thread.sleep(pollInterval);
            } catch (InterruptedException e) {
                LOG.debug("Configuration Repository Monitor asked to stop");
                // The exception clears the interrupt flag; this assignment is what ends the loop.
                isRunning = false;
            }
        }
    }
}
