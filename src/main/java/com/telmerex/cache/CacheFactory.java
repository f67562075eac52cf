package com.telmerex.cache;

import com.telmerex.configuration.Configuration;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The object cache of the process: one {@link Cache} per region, by region name.
 */
public final class CacheFactory {

    private static final Logger LOG = LoggerFactory.getLogger(CacheFactory.class);

    private static final CacheFactory INSTANCE = new CacheFactory();

    private final Map<String, Cache> regions = new ConcurrentHashMap<>();

    private volatile boolean enabled;

    private CacheFactory() {
    }

    public static CacheFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Enables the object cache with the ObjectCache configuration.
     */
    public void configure(Configuration configuration) {
        LOG.info("Object cache enabled");
        enabled = true;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Cache getCache(String region) {
        return regions.computeIfAbsent(region, name -> new Cache(name, this));
    }
}
