/*
 * Wraps a BinaryVariantDAO and caches single variant lookups in the BinaryMeta cache region,
 * either by publication, item and variant id or by publication and URL path. The component
 * namespace id from NamespaceResolver is the first part of every key. A URL lookup that reaches
 * the wrapped DAO stores its result under a URL key and records a dependency on the variant's
 * primary key, the form of key that remove and store invalidate after delegating. List queries
 * pass straight through, and inside a transaction both cached lookups skip the cache.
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
import com.telmerex.storage.namespace.NamespaceResolver;
import com.telmerex.util.BinaryVariantUtils;
import com.telmerex.util.StringUtils;

import java.io.Serializable;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Caching decorator around a BinaryVariantDAO.
 */
@Component ("CachedBinaryVariantDAO")
@Scope (value = "prototype")
public class CachedBinaryVariantDAO extends CachedBaseDAO implements BinaryVariantDAO {

    private final BinaryVariantDAO wrappedDAO;

    private Cache binaryMetaCache = CacheFactory.getInstance().getCache("com.telmerex.broker.binaries.meta.BinaryMeta");

    public CachedBinaryVariantDAO (BaseDAO wrappedDAO) {
        super(wrappedDAO);
        // Throws ClassCastException if the given DAO is not a BinaryVariantDAO.
        this.wrappedDAO = (BinaryVariantDAO) wrappedDAO;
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
            Serializable binKey = createKey(NamespaceResolver.INSTANCE.getComponentNamespaceId(),
                                            publicationId, itemId, variantId);
            CacheElement cacheElement = binaryMetaCache.getCacheElement(binKey);
            // A placeholder element counts as a miss. On a miss the result is put even when it is
            // null, unlike findByURL, which caches only non-null results.
            if (cacheElement == null || cacheElement.isPlaceHolder()) {
                BinaryVariant binaryVariant = wrappedDAO.findByPrimaryKey(publicationId, itemId, variantId);
                binaryMetaCache.put(binKey, binaryVariant);
                return binaryVariant;
            } else {
                return (BinaryVariant) cacheElement.getValue();
            }
        } else {
            return wrappedDAO.findByPrimaryKey(publicationId, itemId, variantId);
        }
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
            // The URL key has three parts (namespace, publication and path) and shares the region
            // with the primary keys. The path is used as given, without lowercasing.
            Serializable urlKey = KeyGenerator.createKey(NamespaceResolver.INSTANCE.getComponentNamespaceId(),
                                                         publicationId, urlPath);
            BinaryVariant binaryVariant = (BinaryVariant) binaryMetaCache.get(urlKey);
            if (binaryVariant == null) {
                binaryVariant = wrappedDAO.findByURL(publicationId, urlPath);
                if (binaryVariant != null) {
                    binaryMetaCache.put(urlKey, binaryVariant);
                    // The dependency ties this URL entry to the variant's primary key in the same
                    // region, built by createKey(BinaryVariant), the same helper store uses for
                    // its invalidation.
                    binaryMetaCache.addDependency(urlKey, "com.telmerex.broker.binaries.meta.BinaryMeta",
                                                  createKey(binaryVariant));
                }
            }
            return binaryVariant;
        } else {
            return wrappedDAO.findByURL(publicationId, urlPath);
        }
    }

    @Override
    public void remove(int publicationId, int itemId, String variantId) throws StorageException {
        wrappedDAO.remove(publicationId, itemId, variantId);
        invalidate("com.telmerex.broker.binaries.meta.BinaryMeta",
                   createKey(NamespaceResolver.INSTANCE.getComponentNamespaceId(),
                             publicationId, itemId, variantId));
    }

    @Override
    public void store(BinaryVariant binaryVariant) throws StorageException {
        // The key is built from the variant as passed in, before the wrapped store runs.
        Serializable binKey = createKey(binaryVariant);
        wrappedDAO.store(binaryVariant);
        // invalidate cache
        invalidate("com.telmerex.broker.binaries.meta.BinaryMeta", binKey);
    }

    // ********** private utility methods *********

    private static Serializable createKey(int namespaceId, int publicationId, int itemId, String variantId) {
        // An empty variant id drops the variant part, so publication 5 and item 42 give the
        // three-part key (ns, 5, 42). A variant id "Thumb" gives (ns, 5, 42, "thumb"), and
        // lowercasing makes ids differing only in case share one entry.
        if (StringUtils.isEmpty(variantId)) {
            return KeyGenerator.createKey(namespaceId, publicationId, itemId);
        } else {
            return KeyGenerator.createKey(namespaceId, publicationId, itemId, variantId.toLowerCase());
        }
    }

    private static Serializable createKey(BinaryVariant binaryVariant) {
        // Mirrors the four-argument createKey, but takes the namespace from the variant's
        // BinaryVariantId and tests emptiness with BinaryVariantUtils.isEmptyVariantId instead of
        // StringUtils.isEmpty.
        if (BinaryVariantUtils.isEmptyVariantId(binaryVariant.getVariantId())) {
            return KeyGenerator.createKey(binaryVariant.getBinaryVariantId().getNamespaceId(),
                                          binaryVariant.getPublicationId(),
                                          binaryVariant.getBinaryId());
        } else {
            return KeyGenerator.createKey(binaryVariant.getBinaryVariantId().getNamespaceId(),
                                          binaryVariant.getPublicationId(),
                                          binaryVariant.getBinaryId(),
                                          binaryVariant.getVariantId().toLowerCase());
        }
    }

}
