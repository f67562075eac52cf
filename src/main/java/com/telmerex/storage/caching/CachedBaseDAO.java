package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.WrappableDAO;
import com.telmerex.storage.services.LocalThreadTransaction;

import java.io.Serializable;

/**
 * Base class for all the Cached DAOs which defines how a getWrapped() behave for all common functionality and
 * delegates the identifying properties to the DAOs they are wrapping.
 *
 */
public abstract class CachedBaseDAO implements BaseDAO, WrappableDAO {
    /**
     * Subclasses keep their own typed field pointing at this same object.
     */
    protected BaseDAO wrappedDAO;

    @Override
    public String getTypeMapping() {
        return wrappedDAO.getTypeMapping();
    }

    public CachedBaseDAO(BaseDAO wrappedDAO) {
        this.wrappedDAO = wrappedDAO;
    }

    @Override
    public String getBindingName() {
        // Example: a wrapped binding name "BinaryMeta" becomes "BinaryMetaCached".
        return wrappedDAO.getBindingName() + "Cached";
    }

    @Override
    public String getStorageType() {
        return wrappedDAO.getStorageType();
    }

    public BaseDAO getCachedDAO() {
        return wrappedDAO;
    }

    @Override
    public BaseDAO getWrapped() {
        return getCachedDAO();
    }

    @Override
    public String getStorageId() {
        return this.wrappedDAO.getStorageId();
    }

    /**
     * This will remove an element from the cache if no transaction is present
     * or if a transaction is present it will add invalidation as a delayed cache invalidation task which will happen on commit. If there is no transaction
     * this will happen immediately.
     *
     * @param cacheRegion The region for the element to be invalidated
     * @param key the key for the element to be invalidated
     * @throws StorageException if the delayed cache invalidation cannot be added
     */
    protected void invalidate(final String cacheRegion, final Serializable key) throws StorageException {
        // The transaction id is per thread. Inside a transaction the removal waits for commit, so
        // other readers keep the committed value until then.
        String transactionId = LocalThreadTransaction.getTransactionId();
        if (transactionId != null) {
            StorageManagerFactory.addDelayedCacheInvalidation(transactionId, cacheRegion, key);
        } else {
            Cache cache = CacheFactory.getInstance().getCache(cacheRegion);
            cache.remove(key);
        }
    }

    /**
     * Helper to check if the current thread is not in a transaction
     *
     * @return <code>true</code> if the storage is not running under a transaction
     */
    protected boolean isNotInTransaction() {
        // Subclasses use the cache only when this is true. Reads inside a transaction go to the
        // wrapped DAO and never fill the cache with uncommitted data.
        return LocalThreadTransaction.getTransactionId() == null;
    }

}
