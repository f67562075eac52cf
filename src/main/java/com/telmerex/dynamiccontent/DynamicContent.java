/*
 * Acts as a lazily created singleton that reads the dynamic and storage XML configurations,
 * resolves which publication a URL or identifier belongs to, and finds page or binary metadata for
 * a URL path. Configuration is loaded while the instance's fields initialize, so the static
 * configuration fields are filled before the constructor reads the storage object-cache settings.
 * When the object cache is enabled, publication ids and metadata identifiers share one cache
 * region keyed by the lookup string, and each entry is tied by dependencies to its publication
 * and, for metadata, to the page or binary meta entry. A nested helper builds the legacy static
 * URL-to-publication map once from the dynamic configuration.
 */
package com.telmerex.dynamiccontent;

import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.dynamiccontent.meta.resolver.MetaDataCacheKey;
import com.telmerex.dynamiccontent.meta.resolver.MetaDataIdentifier;
import com.telmerex.dynamiccontent.meta.resolver.MetaDataType;
import com.telmerex.dynamiccontent.meta.resolver.MetaResolver;
import com.telmerex.dynamiccontent.meta.resolver.MetaResolverFactory;
import com.telmerex.dynamiccontent.publication.MappingsResolver;
import com.telmerex.dynamiccontent.publication.MappingsResolverImpl;
import com.telmerex.dynamiccontent.publication.PublicationMapping;
import com.telmerex.dynamiccontent.util.RelativePathResolver;
import com.telmerex.util.timer.ActionTimer;
import com.telmerex.util.timer.ActionTimerFactory;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry Point of the Dynamic Content module.
 */
public class DynamicContent
{
    private static final Logger LOG = LoggerFactory.getLogger(DynamicContent.class);
    private static ActionTimerFactory actionTimerFactory = ActionTimerFactory.createActionTimer(DynamicContent.class);

    /**
     * Created at most once through reloadInstance; getInstance reads it without locking and only
     * takes the lock while it is still null.
     */
    private static DynamicContent instance;
    private static final String CONFIG_FILE_NAME = "cd_dynamic_conf.xml";
    private static final String STORAGE_CONFIG_FILE_NAME = "cd_storage_conf.xml";
    private static final String CONFIG_SCHEMA_NAME = "schemas/cd_dynamic_conf.xsd";
    private static final String STORAGE_CONFIG_SCHEMA_NAME = "schemas/cd_storage_conf.xsd";
    /**
     * Static and set by loadConfiguration during construction, so it stays null until the first
     * instance is built; the nested helper reads this field directly.
     */
    private static Configuration configuration;
    private static Configuration storageConfiguration;

    /**
     * This initializer runs before the constructor body, so loadConfiguration has already set
     * configuration and storageConfiguration when the constructor reads them; a
     * ConfigurationException thrown here aborts construction.
     */
    private final MappingsResolver mappingsResolver = new MappingsResolverImpl(loadConfiguration());
    public static final String REGION_METADATA_IDENTIFIER = "com.telmerex.dynamiccontent.publication.MetaDataIdentifier";
    /**
     * One region holds both publication-identifier entries and URL-path entries, each keyed by the
     * raw string the caller passed in.
     */
    private final Cache metaDataIdentifierCache;
    /**
     * Taken from the Enabled flag of the storage ObjectCache settings, and false when that section
     * is absent; every cache read and write in this class is gated on it.
     */
    private boolean isCacheEnabled;

    private final DeprecatedFunctionality deprecatedFunctionality;

    public static DynamicContent getInstance()
    {
        if (instance == null)
        {
            // A ConfigurationException during first creation surfaces as a RuntimeException and
            // leaves instance null, so a later call tries again.
            reloadInstance();
        }

        return instance;
    }

    private static synchronized void reloadInstance()
    {
        // Checked again under the lock so that concurrent first callers build only one instance.
        if (instance == null)
        {
            try
            {
                instance = new DynamicContent();
            }
            catch (ConfigurationException e)
            {
                throw new RuntimeException("Unable to load DynamicContent", e);
            }
        }
    }

    private DynamicContent() throws ConfigurationException
    {
        Configuration cacheConfig = ConfigurationHelper.getConfiguration(storageConfiguration, "/Configuration/Global/ObjectCache");

        CacheFactory oc = CacheFactory.getInstance();

        // For example, Enabled="true" gives true, a missing attribute gives false, and a missing
        // ObjectCache section gives false without reading any attribute.
        isCacheEnabled = cacheConfig!=null?cacheConfig.getBooleanValue("Enabled", false):false;
        // The shared CacheFactory is configured only when nothing has enabled it yet, so a cache
        // that is already running keeps its existing settings.
        if (!oc.isEnabled() && cacheConfig != null && isCacheEnabled)
        {
            oc.configure(cacheConfig);
        }

        // The region is fetched even when caching is off; in that case no method of this class
        // reads or writes it.
        metaDataIdentifierCache = CacheFactory.getInstance().getCache(REGION_METADATA_IDENTIFIER);
        // Built after loadConfiguration has run, so the helper sees the populated dynamic
        // configuration.
        deprecatedFunctionality = new DeprecatedFunctionality(configuration);
    }

    public MappingsResolver getMappingsResolver()
    {
        return mappingsResolver;
    }

    /**
     * Load the dynamic and storage configuration using {@link XMLConfigurationReader}.
     * @return loaded configuration file
     * @throws ConfigurationException if there is no valid configuration.
     */
    private Configuration loadConfiguration() throws ConfigurationException
    {
        XMLConfigurationReader cr = new XMLConfigurationReader();
        try
        {
            configuration = cr.readConfiguration(CONFIG_FILE_NAME, CONFIG_SCHEMA_NAME);
            storageConfiguration = cr.readConfiguration(STORAGE_CONFIG_FILE_NAME, STORAGE_CONFIG_SCHEMA_NAME);
        }
        catch (ConfigurationException ex)
        {
            LOG.error("can't read cd_dynamic configuration, check if configuration file is on right place", ex);
            // Rethrown so that the constructor, and through it getInstance, fails instead of
            // running without configuration.
            throw ex;
        }
        // Only the dynamic configuration is returned; the storage configuration is reached through
        // its static field.
        return configuration;
    }

    public Configuration getConfiguration()
    {
        return configuration;
    }

    /**
     * Returns the Publication ID for the specified publication identifier. This can either be the publication mount
     * point or the meta identifier.
     *
     * @param publicationIdentifier The publication identifier.
     *
     * @return The Publication ID for the specified identifier.
     */
    public int getPublicationIdForIdentifier(String publicationIdentifier)
    {
        MetaDataIdentifier metaDataIdentifier;

        // With caching on, a miss resolves the mapping once and stores the result, including -1
        // for an unknown identifier, so repeated lookups of an unknown identifier are also served
        // from the cache.
        if(isCacheEnabled)
        {
            metaDataIdentifier = (MetaDataIdentifier) metaDataIdentifierCache.get(publicationIdentifier);

            if (metaDataIdentifier == null)
            {
                PublicationMapping publicationMapping = mappingsResolver.getPublicationIdForIdentifier(publicationIdentifier);
                metaDataIdentifier = cachePublicationIdentifier(publicationIdentifier, publicationMapping);
            }

            return metaDataIdentifier.getPublicationId();
        }
        else
        {
            // Without caching, each call asks the resolver again; -1 means no mapping matched.
            int pubId = -1;
            PublicationMapping publicationMapping = mappingsResolver.getPublicationIdForIdentifier(publicationIdentifier);
            if(publicationMapping!=null)
            {
                pubId = publicationMapping.getPublicationId();
            }

            return pubId;
        }
    }


    /**
     * Get resolved meta data information.
     * @param urlPath requested URL
     * @param metaDataType MetaDataType - BinaryMeta or PageMeta
     * @return the resolved meta data, or null if it could not be resolved.
     */
    public MetaDataCacheKey getResolvedMetaDataIdentifier(String urlPath, MetaDataType metaDataType)
    {
        MetaDataCacheKey metaDataCacheKey = null;
        MetaResolver<MetaDataCacheKey> metaResolver = MetaResolverFactory.getMetaResolver(metaDataType);

    	// Under a URL path only the lightweight MetaDataIdentifier is ever cached, so a hit
    	// returns that identifier rather than the full meta key, and callers must resolve it again
    	// to get the meta itself.
    	if (isCacheEnabled)
    	{
            metaDataCacheKey = (MetaDataIdentifier) metaDataIdentifierCache.get(urlPath);
    	}

        // On a miss, or with caching off, the path is resolved against the publication mapping and
        // the meta resolver.
        if(metaDataCacheKey == null)
        {
            metaDataCacheKey = resolveMetaDataIdentifier(urlPath, metaResolver);
        }
        return metaDataCacheKey;
    }

    private MetaDataCacheKey resolveMetaDataIdentifier(String urlPath, MetaResolver<MetaDataCacheKey> metaResolver)
    {
        MetaDataCacheKey fetchedMetaDataCacheKey = null;
        // Goes through getInstance, which returns this same singleton once it exists.
        PublicationMapping pubResult = getInstance().getPublicationMappingFromUrl(urlPath);

        // Null is returned when no publication matches the URL or when no resolver exists for the
        // requested type.
        if(pubResult != null && metaResolver != null)
        {
            LOG.debug("Fetching meta data identifier.");
            fetchedMetaDataCacheKey = fetchMetaDataIdentifier(pubResult, urlPath, metaResolver);

            // Only the identifier part of the resolved key is cached, never the meta object, and a
            // null result is not cached, so a failed lookup is retried on every call.
            if(isCacheEnabled && fetchedMetaDataCacheKey != null)
            {
                MetaDataIdentifier metaDataIdentifier = fetchedMetaDataCacheKey.getMetaDataIdentifier();
                cacheMetaDataIdentifier(urlPath, metaDataIdentifier);
            }
        }
        else
        {
            LOG.debug("Could not find publication for url:{}", urlPath);
        }

        return fetchedMetaDataCacheKey;
    }

    private MetaDataIdentifier cachePublicationIdentifier(String publicationIdentifier, PublicationMapping publicationMapping)
    {
        // An unknown identifier is still cached, with publication id -1 and a dependency on the
        // key built from -1.
        int pubId = publicationMapping!=null ? publicationMapping.getPublicationId() : -1;
        MetaDataIdentifier mdi = new MetaDataIdentifier(pubId, publicationIdentifier, MetaDataType.NONE, String.valueOf(pubId));
        metaDataIdentifierCache.put(publicationIdentifier,mdi);
        // The dependency links this entry to the storage publication region under the key
        // generated from pubId.
        metaDataIdentifierCache.addDependency(publicationIdentifier, "com.telmerex.storage.publication",  KeyGenerator.createKey(pubId));
        return mdi;
    }

    private void cacheMetaDataIdentifier(String urlPath, MetaDataIdentifier mdi)
    {
        metaDataIdentifierCache.put(urlPath, mdi);

        // Any type other than PAGE_META, including NONE, gets its dependency on the binary meta
        // region.
        if(mdi.getMetaDataType() == MetaDataType.PAGE_META)
        {
            metaDataIdentifierCache.addDependency(urlPath, "com.telmerex.broker.pages.meta.PageMeta", mdi.getCacheKey());
        }
        else
        {
            metaDataIdentifierCache.addDependency(urlPath, "com.telmerex.broker.binaries.meta.BinaryMeta", mdi.getCacheKey());
        }

        // Every URL entry also depends on its publication, in addition to its page or binary meta
        // dependency.
        metaDataIdentifierCache.addDependency(urlPath, "com.telmerex.storage.publication", KeyGenerator.createKey(mdi.getPublicationId()));
    }

    private MetaDataCacheKey fetchMetaDataIdentifier(PublicationMapping pubResult, String urlPath, MetaResolver<MetaDataCacheKey> metaResolver)
    {
        MetaDataCacheKey metaDataCacheKey = null;

        // A scan depth below 1 is raised to 1, so at least one path is tried; for example, depth 0
        // gives one attempt and depth 3 gives up to three.
        int pathDepth = pubResult.getPathScanDepth() < 1 ? 1 : pubResult.getPathScanDepth();
        RelativePathResolver relativePathResolver = new RelativePathResolver(urlPath);
        ActionTimer actionTimer = actionTimerFactory.createTimer();

        actionTimer.startAction("Identify meta data by path");

        for (int i = 0; i < pathDepth; i++)
        {
            // Each call yields the next candidate path derived from urlPath; null ends the scan
            // early.
            String path = relativePathResolver.resolve();

            LOG.debug("Resolving following path for meta: {}", path);

            if (path == null)
                break;

            // The first non-null result wins; if every attempt fails, the method returns null.
            metaDataCacheKey = metaResolver.resolve(pubResult.getPublicationId(), path);

            if(metaDataCacheKey != null)
            {
                LOG.debug("Fetched meta data for URL: {}", urlPath);
                break;
            }

            LOG.debug("Could not find meta for URL: " + urlPath);
        }

        actionTimer.stopAndReportAction("Identify meta data by path");

        return metaDataCacheKey;
    }

    private PublicationMapping getPublicationMappingFromUrl(String urlPath)
    {
        return mappingsResolver.getPublicationMappingFromUrl(urlPath);
    }

    /**
     * @deprecated Returns the static URL mappings from the deprecated URLMappings configuration.
     */
    @Deprecated
    public Map<String, Integer> getUrlMappings()
    {
        return deprecatedFunctionality.getUrlMappings();
    }

    private static class DeprecatedFunctionality
    {
        private final Map<String, Integer> urlMappings = new HashMap<String, Integer>();

        private static final String CONFIG_PUBLICATIONS = "Publications";
        private static final String CONFIG_HOST = "Host";
        private static final String CONFIG_PROTOCOL = "Protocol";
        private static final String CONFIG_PATH = "Path";
        private static final String CONFIG_DOMAIN = "Domain";
        private static final String CONFIG_PORT = "Port";
        private static final String CONFIG_PUBLICATIONID = "Id";

        DeprecatedFunctionality(Configuration configuration)
        {
            populateUrlMappings(configuration);
        }

        private void populateUrlMappings(Configuration configuration)
        {
            try
            {
                // Throws when StaticMappings is absent; that exception is logged below and the map
                // stays empty.
                List<Configuration> urlMappingConfigs = getUrlMappingsFromConfig();
                if(urlMappingConfigs!=null)
                {
                    for (Configuration urlMappingConfig : urlMappingConfigs)
                    {
                        // A publication entry without an Id attribute maps its hosts to
                        // publication 0.
                        int pubId = urlMappingConfig.getAttributeAsInt(CONFIG_PUBLICATIONID, 0);
                        List<Configuration> hostConfigurations = urlMappingConfig.getChildrenByName(CONFIG_HOST);
                        for (Configuration hostConfig : hostConfigurations)
                        {
                            String domain = hostConfig.getAttribute(CONFIG_DOMAIN);
                            String protocol = hostConfig.getAttribute(CONFIG_PROTOCOL);
                            String path = hostConfig.getAttribute(CONFIG_PATH);
                            String port = hostConfig.getAttribute(CONFIG_PORT);

                            try
                            {
                                URL url;

                                // An absent or empty Port uses the URL constructor without a port,
                                // so the protocol's default applies; any other value must parse as
                                // an int.
                                if(port == null || port.length() == 0)
                                {
                                    url = new java.net.URL(protocol, domain, path);
                                }
                                else
                                {
                                    url = new java.net.URL(protocol, domain, Integer.parseInt(port), path);
                                }

                                // The key is the URL's string form, so a later host producing the
                                // same string overwrites the earlier publication id.
                                urlMappings.put(url.toString(), pubId);
                            }
                            catch (NumberFormatException e)
                            {
                                // A bad port or URL skips only this host; the other hosts and
                                // publications still load.
                                LOG.error("Wrong port setting for old deprecated urlMapping: " + e.getMessage() + ". Will ignore this host and continue loading.");
                            }
                            catch (MalformedURLException e)
                            {
                                LOG.error("Wrong URL setting for old deprecated urlMapping: " + e.getMessage() + ". Will ignore this host and continue loading.");
                            }
                        }
                    }
                }
            }
            catch (ConfigurationException e)
            {
                LOG.error("Error while trying to load configuration file: ", e);
            }
        }

        /**
         * Returns the map itself, not a copy.
         */
        Map<String, Integer> getUrlMappings()
        {
            return urlMappings;
        }

        private List<Configuration> getUrlMappingsFromConfig() throws ConfigurationException
        {
            // Reads the outer class's static configuration field.
            Configuration urlConfiguration = ConfigurationHelper.getConfiguration(configuration, "/Configuration/URLMappings/StaticMappings");

            if (urlConfiguration == null)
            {
                throw new ConfigurationException("The URLMappings in cd_dynamic_conf.xml is not configured.");
            }

            // Each child of Publications is treated as one publication entry that holds Host
            // children.
            return urlConfiguration.getChild(CONFIG_PUBLICATIONS).getChildren();
        }
    }
}
