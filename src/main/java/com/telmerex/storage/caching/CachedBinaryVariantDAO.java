/*
 * Puts a cache in the region com.telmerex.broker.binaries.meta.BinaryMeta in front of a
 * BinaryVariantDAO. Single-variant lookups, by primary key or by publication plus URL, are served
 * from the cache outside a transaction and filled on a miss; list queries always pass through.
 * remove and store write to the wrapped DAO and then invalidate the primary-key entry, deferred
 * until commit inside a transaction. Both key builders must give the same key for the same
 * variant, because URL entries are tied to primary-key entries by a cache dependency.
 */
package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheElement;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.BinaryVariantDAO;
import com.telmerex.util.BinaryVariantUtils;
import com.telmerex.util.StringUtils;

import java.io.Serializable;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Caching layer for {@link BinaryVariant} objects
 *
 */
@Component("CachedBinaryVariantDAO")
@Scope(BeanDefinition.SCOPE_PROTOTYPE)
public class CachedBinaryVariantDAO extends CachedBaseDAO implements BinaryVariantDAO {

    private final BinaryVariantDAO wrappedDAO;
    private Cache binaryMetaCache;

    public CachedBinaryVariantDAO(BaseDAO wrappedDAO) {
        super(wrappedDAO);
        this.wrappedDAO = (BinaryVariantDAO) wrappedDAO;
        this.binaryMetaCache = CacheFactory.getInstance().getCache("com.telmerex.broker.binaries.meta.BinaryMeta");
    }

    @Override
    public List<BinaryVariant> findAll(int publicationId) throws StorageException {
        return wrappedDAO.findAll(publicationId);
    }

    @Override
    public List<BinaryVariant> findAllVariants(int publicationId, String variantId) throws StorageException {
        return wrappedDAO.findAllVariants(publicationId, variantId);
    }

    @Override
    public BinaryVariant findByPrimaryKey(int publicationId, int itemId, String variantId) throws StorageException {
        if (isNotInTransaction()) {
            Serializable key = createKey(publicationId, itemId, variantId);
            // A placeholder element counts as a miss, so the lookup falls through to the wrapped
            // DAO.
            CacheElement cacheElement = (CacheElement) binaryMetaCache.getCacheElement(key);
            if (cacheElement != null && !cacheElement.isPlaceHolder()) {
                return (BinaryVariant) cacheElement.getValue();
            } else {
                BinaryVariant binaryVariant = wrappedDAO.findByPrimaryKey(publicationId, itemId, variantId);
                // Unlike findByURL, this stores the result even when it is null.
                binaryMetaCache.put(key, binaryVariant);
                return binaryVariant;
            }
        }
        return wrappedDAO.findByPrimaryKey(publicationId, itemId, variantId);
    }

    @Override
    public List<BinaryVariant> findByPrimaryKey(int publicationId, int itemId) throws StorageException {
        return wrappedDAO.findByPrimaryKey(publicationId, itemId);
    }

    @Override
    public List<BinaryVariant> findByURL(String urlPath) throws StorageException {
        return wrappedDAO.findByURL(urlPath);
    }

    @Override
    public BinaryVariant findByURL(int publicationId, String urlPath) throws StorageException {
        if (isNotInTransaction()) {
            // URL entries share the region with primary-key entries but use a two-part key of
            // publication id and URL path.
            Serializable key = KeyGenerator.createKey(publicationId, urlPath);
            BinaryVariant binaryVariant = (BinaryVariant) binaryMetaCache.get(key);
            if (binaryVariant == null) {
                binaryVariant = wrappedDAO.findByURL(publicationId, urlPath);
                if (binaryVariant != null) {
                    binaryMetaCache.put(key, binaryVariant);
                    // Ties the URL entry to the variant's primary-key entry in the same region,
                    // which is the key that store and remove invalidate.
                    binaryMetaCache.addDependency(key, "com.telmerex.broker.binaries.meta.BinaryMeta", createKey(binaryVariant));
                }
            }
            return binaryVariant;
        }
        return wrappedDAO.findByURL(publicationId, urlPath);
    }

    @Override
    public void remove(int publicationId, int itemId, String variantId) throws StorageException {
        wrappedDAO.remove(publicationId, itemId, variantId);
        invalidate("com.telmerex.broker.binaries.meta.BinaryMeta", createKey(publicationId, itemId, variantId));
    }

    @Override
    public void store(BinaryVariant binaryVariant) throws StorageException {
        // The key is taken before the wrapped store runs, and the invalidation follows only if
        // that store succeeds.
        Serializable binKey = createKey(binaryVariant);
        wrappedDAO.store(binaryVariant);
        invalidate("com.telmerex.broker.binaries.meta.BinaryMeta", binKey);
    }

    private static Serializable createKey(int publicationId, int itemId, String variantId) {
        // An empty variant id gives a two-part key; otherwise the id is lowercased, so (5, 42,
        // "Thumb") becomes (5, 42, "thumb") and (5, 42, "") becomes (5, 42).
        if (StringUtils.isEmpty(variantId)) {
            return KeyGenerator.createKey(publicationId, itemId);
        }
        return KeyGenerator.createKey(publicationId, itemId, variantId.toLowerCase());
    }

    private static Serializable createKey(BinaryVariant binaryVariant) {
        // Builds the same shape of key from a stored variant's id, so an entry cached by primary
        // key and the dependency added in findByURL use the same key.
        if (BinaryVariantUtils.isEmptyVariantId(binaryVariant.getBinaryVariantId().getVariantId())) {
            return KeyGenerator.createKey(binaryVariant.getBinaryVariantId().getPublicationId(), binaryVariant.getBinaryVariantId().getBinaryId());
        } else {
            return KeyGenerator.createKey(binaryVariant.getBinaryVariantId().getPublicationId(), binaryVariant.getBinaryVariantId().getBinaryId(), binaryVariant.getBinaryVariantId().getVariantId().toLowerCase());
        }
    }
}
