/*
 * Read-through cache in front of another ExtensionDataDAO. Lookups made outside a transaction are
 * answered from one of two cache regions and filled from the wrapped DAO on a miss. Writes and
 * removals always go to the wrapped DAO first and then invalidate the entity's key. Single
 * entities live in the ExtensionData region, keyed by namespace, publication and object key. Query
 * results live in a separate region, keyed by publication and, for the prefix query, also by
 * object type. Inside a transaction every call goes straight to the wrapped DAO and the cache is
 * neither read nor filled.
 */
package com.telmerex.storage.extension.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheElement;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.caching.CachedBaseDAO;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.extension.dao.ExtensionDataDAO;
import com.telmerex.storage.extension.model.ExtensionData;

import java.io.Serializable;
import java.util.List;

/**
 * Caches ExtensionData and queries on them.
 */
public class CachedExtensionDataDAO extends CachedBaseDAO implements ExtensionDataDAO {

    private final Cache extensionDataCache;
    private final Cache extensionDataQueryCache;

    public CachedExtensionDataDAO(BaseDAO wrappedDAO) {
        super(wrappedDAO);
        extensionDataCache = CacheFactory.getInstance().getCache("com.telmerex.storage.ExtensionData");
        extensionDataQueryCache = CacheFactory.getInstance().getCache("com.telmerex.storage.QueryExtensionData");
        // store and remove invalidate only the entity region, and nothing in this class clears
        // query entries, so this dependency on the entity region's name is the only link between
        // the two regions set up here.
        extensionDataQueryCache.addDependency("com.telmerex.storage.ExtensionData");
    }

    /**
     * wrappedDAO is inherited as a plain BaseDAO, and the cast assumes the constructor was given
     * an ExtensionDataDAO; otherwise every delegating call fails with a ClassCastException.
     */
    private ExtensionDataDAO getWrappedDAO() {
        return (ExtensionDataDAO) wrappedDAO;
    }

    /**
     * Builds the key from the namespace carried by the entity, while the lookup overload below
     * uses this DAO's own namespace, so an invalidation only reaches a cached lookup when the two
     * namespaces are equal.
     */
    private Serializable createKey(ExtensionData extensionData) {
        return KeyGenerator.createKey(extensionData.getNamespaceId(), extensionData.getPublicationId(),
                extensionData.getObjectKey());
    }

    private Serializable createKey(int publicationId, String objectKey) throws StorageException {
        return KeyGenerator.createKey(getNamespaceId(), publicationId, objectKey);
    }

    /** {@inheritDoc} */
    @Override
    public ExtensionData store(@ParameterMeta(type = ParameterType.ENTITY) ExtensionData extensionData) throws StorageException {
        ExtensionData storedData = getWrappedDAO().store(extensionData);
        // The key is built after the wrapped store, so when the wrapped DAO is the JPA one it has
        // already stamped the entity with its namespace.
        invalidate("com.telmerex.storage.ExtensionData", createKey(extensionData));
        return storedData;
    }

    /** {@inheritDoc} */
    @Override
    public ExtensionData findByPrimaryKey(@ParameterMeta(name = "publicationId") int publicationId, String objectKey)
            throws StorageException {
        if (isNotInTransaction()) {
            Serializable key = createKey(publicationId, objectKey);
            CacheElement cacheElement = extensionDataCache.getCacheElement(key);

            // Both a missing element and a placeholder count as a miss and fall through to the
            // wrapped DAO.
            if (cacheElement != null && !cacheElement.isPlaceHolder()) {
                return  (ExtensionData) cacheElement.getValue();
            } else {
                ExtensionData extensionData = getWrappedDAO().findByPrimaryKey(publicationId, objectKey);
                // The wrapped result is put even when it is null, which happens when no row
                // matched.
                extensionDataCache.put(key, extensionData);
                return extensionData;
            }
        } else {
            return getWrappedDAO().findByPrimaryKey(publicationId, objectKey);
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<ExtensionData> findByPublication(int publicationId) throws StorageException {
        if (isNotInTransaction()) {
            // The key holds only the publication id, with no namespace, and this region also holds
            // the two-part keys of findByPublicationAndObjectType.
            Serializable key = KeyGenerator.createKey(publicationId);
            CacheElement cacheElement = extensionDataQueryCache.getCacheElement(key);

            if (cacheElement != null && !cacheElement.isPlaceHolder()) {
                return (List) cacheElement.getValue();
            } else {
                List<ExtensionData> extensionDatas = getWrappedDAO().findByPublication(publicationId);
                extensionDataQueryCache.put(key, extensionDatas);

                return extensionDatas;
            }
        } else {
            return getWrappedDAO().findByPublication(publicationId);
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<ExtensionData> findByPublicationAndObjectType(int publicationId, String objectType) throws StorageException {
        if (isNotInTransaction()) {
            Serializable key = KeyGenerator.createKey(publicationId, objectType);
            CacheElement cacheElement = extensionDataQueryCache.getCacheElement(key);

            if (cacheElement != null && !cacheElement.isPlaceHolder()) {
                return (List) cacheElement.getValue();
            } else {
                List<ExtensionData> extensionDatas = getWrappedDAO().findByPublicationAndObjectType(publicationId,
                        objectType);
                extensionDataQueryCache.put(key, extensionDatas);
                return extensionDatas;
            }
        } else {
            return getWrappedDAO().findByPublicationAndObjectType(publicationId, objectType);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void remove(@ParameterMeta(type = ParameterType.ENTITY) ExtensionData extensionData) throws StorageException {
        getWrappedDAO().remove(extensionData);
        invalidate("com.telmerex.storage.ExtensionData", createKey(extensionData));
    }
}
