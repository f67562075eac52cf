/*
 * Wraps a component presentation meta DAO so that single lookups by publication, component and
 * template ids go through a shared cache, while list, count, priority and output-format queries go
 * straight to the wrapped DAO. The wrapped DAO comes in through the constructor and is reached by
 * a cast. Lookups fill the cache only outside a transaction. Store and remove write to the wrapped
 * DAO first and then invalidate the entry whose key is built from a namespace id plus the three
 * ids.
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
 * Caching decorator around a ComponentPresentationMetaDAO.
 */
@Component ("CachedComponentPresentationMetaDAO")
@Scope (value = "prototype")
public class CachedComponentPresentationMetaDAO extends CachedBaseDAO implements ComponentPresentationMetaDAO {

    // Fetched once per instance by region name. The same name is passed to invalidate in remove
    // and store, so those strings must stay equal to this one.
    private final Cache cpMetaCache = CacheFactory.getInstance().getCache("com.telmerex.broker.componentpresentations.meta.ComponentPresentationMeta");

    public CachedComponentPresentationMetaDAO (BaseDAO wrappedDAO) {
        super(wrappedDAO);
    }

    private ComponentPresentationMetaDAO getWrappedDAO () {
        // The cast only succeeds if the BaseDAO given to the constructor also implements
        // ComponentPresentationMetaDAO; otherwise every delegating call throws ClassCastException.
        return (ComponentPresentationMetaDAO) wrappedDAO;
    }

    @Override
    public List<ComponentPresentationMeta> findAll(int publicationId) throws StorageException {
        // List queries are not cached, so each call reaches the wrapped DAO.
        return getWrappedDAO().findAll(publicationId);
    }

    @Override
    public List<ComponentPresentationMeta> findByComponent(int publicationId, int componentId) throws StorageException {
        return getWrappedDAO().findByComponent(publicationId, componentId);
    }

    @Override
    public ComponentPresentationMeta findByPrimaryKey(int publicationId, int componentId, int templateId) throws StorageException {
        // The key uses this DAO's namespace id. Store builds its key from the meta's own namespace
        // id instead, so the two keys only match when those ids agree.
        Serializable cpMetaKey = KeyGenerator.
            createKey(getNamespaceId(), publicationId, componentId, templateId);
        CacheElement cacheElement = cpMetaCache.getCacheElement(cpMetaKey);
        // A placeholder element counts as a miss, so the wrapped DAO is queried just as when
        // nothing is cached.
        if (cacheElement != null && !cacheElement.isPlaceHolder()) {
            return (ComponentPresentationMeta) cacheElement.getValue();
        } else {
            ComponentPresentationMeta cpMeta = getWrappedDAO()
                .findByPrimaryKey(publicationId, componentId, templateId);
            // Within a transaction the loaded value is returned but not cached, keeping possibly
            // uncommitted reads out of the shared cache.
            if (isNotInTransaction()) {
                cpMetaCache.put(cpMetaKey, cpMeta);
            }
            return cpMeta;
        }
    }

    @Override
    public List<ComponentPresentationMeta> findByTemplate(int publicationId, int templateId) throws StorageException {
        return getWrappedDAO().findByTemplate(publicationId, templateId);
    }

    @Override
    public Long findCPMetaCount(int publicationId, int templateId) throws StorageException {
        return getWrappedDAO().findCPMetaCount(publicationId, templateId);
    }

    @Override
    public ComponentPresentationMeta getComponentPresentationWithHighestPriority(int publicationId, int componentId)
            throws StorageException {
        return getWrappedDAO().getComponentPresentationWithHighestPriority(publicationId, componentId);
    }

    @Override
    public ComponentPresentationMeta getComponentPresentationWithLowestPriority(int publicationId, int componentId)
            throws StorageException {
        return getWrappedDAO().getComponentPresentationWithLowestPriority(publicationId, componentId);
    }

    @Override
    public ComponentPresentationMeta getComponentPresentationWithOutputFormat(int publicationId, int componentId,
                                                                              String format) throws StorageException {
        return getWrappedDAO().getComponentPresentationWithOutputFormat(publicationId, componentId, format);
    }

    @Override
    public ComponentPresentationMeta getComponentPresentationWithPriority(int publicationId, int componentId, int priority)
            throws StorageException {
        return getWrappedDAO().getComponentPresentationWithPriority(publicationId, componentId, priority);
    }

    @Override
    public void remove(int publicationId, int componentId, int templateId) throws StorageException {
        // This key has the same form as the one findByPrimaryKey fills, so invalidation hits that
        // entry.
        Serializable cpMetaKey = KeyGenerator.
            createKey(getNamespaceId(), publicationId, componentId, templateId);
        getWrappedDAO().remove(publicationId, componentId, templateId);

        // Runs only after a successful remove. If the wrapped DAO throws, the cached entry is left
        // untouched.
        invalidate("com.telmerex.broker.componentpresentations.meta.ComponentPresentationMeta", cpMetaKey);
    }

    @Override
    public void store(ComponentPresentationMeta meta) throws StorageException {
        getWrappedDAO().store(meta);
        // Invalidating after the write means a later lookup reloads the stored row rather than
        // serving the old cached value.
        invalidate("com.telmerex.broker.componentpresentations.meta.ComponentPresentationMeta", createKey(meta));
    }

    // ********** private utility methods *********

    private static Serializable createKey(ComponentPresentationMeta cpMeta) {
        // The ids are taken from the stored object in the same order findByPrimaryKey uses.
        return KeyGenerator.createKey(cpMeta.getNamespaceId(),
                                      cpMeta.getPublicationId(),
                                      cpMeta.getComponentId(),
                                      cpMeta.getTemplateId());
    }

}
