package com.telmerex.storage.management;

import java.io.Serializable;

/**
 * Keeps the cache invalidations of a transaction until the transaction commits.
 */
public interface CacheManager {

    void addDelayedCacheInvalidation(String transactionId, String cacheRegion, Serializable key);

    void invalidateCache(String transactionId);

    boolean isCacheEnabled();
}
