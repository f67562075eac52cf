/* Stand-in for the discovery-service OData client: hands out JCache caches. */
package com.telmerex.odata.delivery.configuration.cache;

import com.telmerex.odata.delivery.configuration.ClientPropertiesBuilder;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;
import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides caches from the JCache provider on the classpath. Entries are kept by reference and
 * expire after {@link ClientPropertiesBuilder#CACHE_EXPIRATION_DURATION} seconds when that is set.
 */
public class CacheProvider {

    private static final Logger LOG = LoggerFactory.getLogger(CacheProvider.class);

    private Long expirationSeconds;
    private boolean statisticsEnabled;

    /**
     * @param properties        client properties, see {@link ClientPropertiesBuilder}
     * @param statisticsEnabled whether caches made afterwards collect statistics
     */
    public synchronized void configure(Properties properties, boolean statisticsEnabled) {
        this.statisticsEnabled = statisticsEnabled;
        this.expirationSeconds = null;
        String expiration = properties == null
                ? null : properties.getProperty(ClientPropertiesBuilder.CACHE_EXPIRATION_DURATION);
        if (expiration != null) {
            try {
                expirationSeconds = Long.parseLong(expiration.trim());
            } catch (NumberFormatException e) {
                LOG.warn("Ignoring invalid cache expiration '{}'", expiration);
            }
        }
    }

    /**
     * Returns the cache for the value class, creating it with the current settings if needed.
     */
    public synchronized <K, V> Cache<K, V> provideCacheForClass(Class<K> keyType, Class<V> valueType) {
        CacheManager manager = Caching.getCachingProvider().getCacheManager();
        String name = valueType.getName();
        Cache<K, V> cache = manager.getCache(name, keyType, valueType);
        if (cache == null) {
            MutableConfiguration<K, V> configuration = new MutableConfiguration<K, V>()
                    .setTypes(keyType, valueType)
                    .setStoreByValue(false)
                    .setStatisticsEnabled(statisticsEnabled);
            if (expirationSeconds != null && expirationSeconds > 0) {
                configuration.setExpiryPolicyFactory(
                        CreatedExpiryPolicy.factoryOf(new Duration(TimeUnit.SECONDS, expirationSeconds)));
            }
            cache = manager.createCache(name, configuration);
        }
        return cache;
    }
}
