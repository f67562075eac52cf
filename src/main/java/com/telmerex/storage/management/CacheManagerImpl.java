/*
 * Collects cache invalidation instructions per transaction and applies them later in one batch.
 * addDelayedCacheInvalidation records region and key pairs under a transaction id in a nested map,
 * and invalidateCache removes that transaction's entry and clears the listed keys from each cache
 * region. Both methods lock on the shared map, and initialize must run first because it creates
 * that map.
 */
package com.telmerex.storage.management;

import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.storage.configuration.CacheConfigurationLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("CacheManagerImpl")
public class CacheManagerImpl implements CacheManager {

    private static final Logger LOG = LoggerFactory.getLogger(CacheManagerImpl.class);

    /**
     * Stores delayed cache invalidation instructions.
     * <ul>
     * <li>Map key: transaction ID</li>
     * <li>Map value: Map containing cache regions for keys</li>
     * </ul>
     */
    private Map<String, Map<String, List<Serializable>>> delayedCacheInvalidation;

    @Autowired
    private CacheConfigurationLoader cacheConfigurationLoader;

    @PostConstruct
    public void initialize() {
        delayedCacheInvalidation = new HashMap<>();
    }

    @Override
    public void addDelayedCacheInvalidation(String transactionId, String cacheRegion, Serializable key) {
        // The plain HashMap and its nested maps and lists are only changed while holding this
        // lock, and each level is created the first time a transaction or region is seen.
        synchronized (delayedCacheInvalidation) {
            if (!delayedCacheInvalidation.containsKey(transactionId)) {
                LOG.debug("Adding delayed cache invalidation for transaction with id. {}", transactionId);
                delayedCacheInvalidation.put(transactionId, new HashMap<>());
            }
            if (!delayedCacheInvalidation.get(transactionId).containsKey(cacheRegion)) {
                LOG.debug("Adding cache region {}", cacheRegion);
                delayedCacheInvalidation.get(transactionId).put(cacheRegion, new ArrayList<>());
            }
            LOG.debug("Adding key {}", key);
            // Duplicate keys are appended again, so the same key can be removed more than once
            // later.
            delayedCacheInvalidation.get(transactionId).get(cacheRegion).add(key);
        }
    }

    @Override
    public void invalidateCache(String transactionId) {
        Map<String, List<Serializable>> delayedCacheForTransaction;
        synchronized (delayedCacheInvalidation) {
            LOG.debug("Removing delayed cache invalidation for transaction with id. {}", transactionId);
            // Removing the entry under the lock means a transaction's instructions are applied at
            // most once. An unknown or already applied id returns null, and then nothing happens.
            delayedCacheForTransaction = delayedCacheInvalidation.remove(transactionId);
        }
        if (delayedCacheForTransaction != null) {
            for (String cacheRegion : delayedCacheForTransaction.keySet()) {
                LOG.debug("Releasing cache region {}", cacheRegion);
                Cache cache = CacheFactory.getInstance().getCache(cacheRegion);
                for (Serializable key : delayedCacheForTransaction.get(cacheRegion)) {
                    LOG.debug("Removing key {}", key);
                    // The string key "flush" empties the whole region instead of removing one
                    // entry. For example, a region listing [A, "flush"] removes A and then flushes
                    // the region.
                    if (key instanceof String && "flush".equals(key)) {
                        cache.flush();
                    } else {
                        cache.remove(key);
                    }
                }
            }
        }
    }

    @Override
    public boolean isCacheEnabled() {
        return cacheConfigurationLoader.isCacheEnabled();
    }
}
