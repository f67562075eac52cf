/*
 * Wraps another component presentation metadata DAO and caches single-record lookups keyed by
 * publication, component and template id. Queries for lists, priorities and output formats are
 * passed straight to the wrapped DAO. findByPrimaryKey checks the cache first and falls back to
 * the wrapped DAO on a miss. remove and store write through to the wrapped DAO, then call the
 * inherited invalidate with the same cache name and a key built the same way.
 */
package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheElement;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;

import java.io.Serializable;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Cached implementation of ComponentPresentationMetaDAO.
 */
@Scope("prototype")
@Component("CachedComponentPresentationMetaDAO")
public class CachedComponentPresentationMetaDAO extends CachedBaseDAO implements ComponentPresentationMetaDAO {

    /**
     * Obtained once per instance from the factory's shared instance, under the name that remove
     * and store also pass to invalidate.
     */
    private final Cache cpMetaCache;

    /**
     * Create a new instance.
     * @param wrappedDAO The DAO to wrap with this cached version.
     */
    public CachedComponentPresentationMetaDAO(BaseDAO wrappedDAO) {
        super(wrappedDAO);
        // This name must stay identical to the string in remove and store, or invalidation targets
        // a different cache than the one findByPrimaryKey fills.
        cpMetaCache = CacheFactory.getInstance().getCache("com.telmerex.broker.componentpresentations.meta.ComponentPresentationMeta");
    }

    private ComponentPresentationMetaDAO getWrappedDAO() {
        // The cast only succeeds if the DAO given to the constructor implements
        // ComponentPresentationMetaDAO; otherwise the first delegated call throws
        // ClassCastException.
        return (ComponentPresentationMetaDAO)wrappedDAO;
    }

    @Override
    public List<ComponentPresentationMeta> findAll(int publicationId) throws StorageException {
        // How would we cache the result of a collection?
        return getWrappedDAO().findAll(publicationId);
    }

    @Override
    public List<ComponentPresentationMeta> findByComponent(int publicationId, int componentId) throws StorageException {
        // How would we cache the result of a collection?
        return getWrappedDAO().findByComponent(publicationId, componentId);
    }

    @Override
    public ComponentPresentationMeta findByPrimaryKey(int publicationId, int componentId, int templateId) throws StorageException {
        // First, look for the object in the cache
        Serializable key = KeyGenerator.createKey(publicationId, componentId, templateId);
        // A null element and a placeholder element are both treated as a miss below.
        CacheElement element = cpMetaCache.getCacheElement(key);
        if (element != null && !element.isPlaceHolder()) {
            return (ComponentPresentationMeta) element.getValue();
        } else {
            ComponentPresentationMeta result = getWrappedDAO().findByPrimaryKey(publicationId, componentId, templateId);
            // The fetched result goes into the cache only outside a transaction, as the base class
            // reports it; inside one, every call reaches the wrapped DAO.
            if (isNotInTransaction()) {
                cpMetaCache.put(key, result);
            }
            return result;
        }
    }

    @Override
    public List<ComponentPresentationMeta> findByTemplate(int publicationId, int templateId) throws StorageException {
        // How would we cache the result of a collection?
        return getWrappedDAO().findByTemplate(publicationId, templateId);
    }

    @Override
    public ComponentPresentationMeta getComponentPresentationWithHighestPriority(int publicationId, int componentId) throws StorageException {
        // None of the priority or output-format lookups use the cache; each call reaches the
        // wrapped DAO.
        return getWrappedDAO().getComponentPresentationWithHighestPriority(publicationId, componentId);
    }

    @Override
    public ComponentPresentationMeta getComponentPresentationWithLowestPriority(int publicationId, int componentId) throws StorageException {
        return getWrappedDAO().getComponentPresentationWithLowestPriority(publicationId, componentId);
    }

    @Override
    public ComponentPresentationMeta getComponentPresentationWithOutputFormat(int publicationId, int componentId, String outputFormat) throws StorageException {
        return getWrappedDAO().getComponentPresentationWithOutputFormat(publicationId, componentId, outputFormat);
    }

    @Override
    public ComponentPresentationMeta getComponentPresentationWithPriority(int publicationId, int componentId, int priority) throws StorageException {
        return getWrappedDAO().getComponentPresentationWithPriority(publicationId, componentId, priority);
    }

    @Override
    public void remove(int publicationId, int componentId, int templateId) throws StorageException {
        // Built exactly as in findByPrimaryKey, so it matches the entry that method may have
        // cached.
        Serializable key = KeyGenerator.createKey(publicationId, componentId, templateId);
        // Runs before invalidation; if it throws StorageException, invalidate is never reached.
        getWrappedDAO().remove(publicationId, componentId, templateId);
        invalidate("com.telmerex.broker.componentpresentations.meta.ComponentPresentationMeta", key);
    }

    @Override
    public void store(ComponentPresentationMeta meta) throws StorageException {
        // As in remove, the write happens first, and a failing store skips the invalidation.
        getWrappedDAO().store(meta);
        invalidate("com.telmerex.broker.componentpresentations.meta.ComponentPresentationMeta", createKey(meta));
    }

    //
    // Static helper methods
    //
    private static Serializable createKey(ComponentPresentationMeta cpMeta) {
        // For a meta with publication 3, component 10 and template 7, this yields the same key as
        // findByPrimaryKey(3, 10, 7).
        return KeyGenerator.createKey(cpMeta.getPublicationId(), cpMeta.getComponentId(), cpMeta.getTemplateId());
    }

}
