/*
 * Puts a read-through cache in front of a ComponentPresentationDAO for single presentations looked
 * up by publication, component and template ids. Create, update and both remove variants delegate
 * first and then invalidate the entry for the same three ids in the ComponentPresentation region.
 * findAll always goes to the wrapped DAO. The presentation type is passed through to storage but
 * is not part of any cache key.
 */
package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.ComponentPresentationDAO;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;

import java.io.Serializable;
import java.util.Collection;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Cached implementation of ComponentPresentationDAO.
 */
@Scope("prototype")
@Component("CachedComponentPresentationDAO")
public class CachedComponentPresentationDAO extends CachedBaseDAO implements ComponentPresentationDAO {

    private final ComponentPresentationDAO wrappedDAO;

    private final Cache componentPresentationCache;

    /**
     * Create a new CachedComponentPresentationDAO instance
     *
     * @param wrappedDAO The ComponentPresentationDAO object to wrap and delegate to.
     */
    public CachedComponentPresentationDAO(BaseDAO wrappedDAO) {
        super(wrappedDAO);
        // The cast throws ClassCastException here if the BaseDAO does not implement
        // ComponentPresentationDAO.
        this.wrappedDAO = (ComponentPresentationDAO) wrappedDAO;
        componentPresentationCache = CacheFactory.getInstance().getCache(ComponentPresentation.class.getName());
    }

    @Override
    public void create(ComponentPresentation itemToCreate, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
        wrappedDAO.create(itemToCreate, componentPresentationType);
        // The key comes from the created item's publication, component and template ids, matching
        // the key getComponentPresentation builds for those ids.
        Serializable componentPresentationKey = createKey(itemToCreate);
        invalidate(ComponentPresentation.class.getName(), componentPresentationKey);
    }

    @Override
    public void update(ComponentPresentation itemToUpdate, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
        wrappedDAO.update(itemToUpdate, componentPresentationType);
        invalidate(ComponentPresentation.class.getName(), createKey(itemToUpdate));
    }

    @Override
    public void remove(ComponentPresentation itemToRemove, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
        // If the wrapped remove throws, the invalidation below is skipped and any cached copy
        // stays.
        wrappedDAO.remove(itemToRemove, componentPresentationType);
        invalidate(ComponentPresentation.class.getName(), createKey(itemToRemove));
    }

    @Override
    public void remove(int publicationId, int componentId, int componentTemplateId, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
        wrappedDAO.remove(publicationId, componentId, componentTemplateId, componentPresentationType);
        // This overload has no entity, so the key is built from the raw ids; the component
        // template id takes the slot that getComponentPresentation fills with its template id.
        invalidate(ComponentPresentation.class.getName(), createKey(publicationId, componentId, componentTemplateId));
    }

    @Override
    public Collection<ComponentPresentation> findAll(int publicationId, int componentId, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
        // How do we support caching for this method?
        return wrappedDAO.findAll(publicationId, componentId, componentPresentationType);
    }

    @Override
    public ComponentPresentation getComponentPresentation(
            int publicationId,
            int componentId,
            int templateId, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
        if (isNotInTransaction()) {
            // The type is left out of the key, so calls for the same three ids with different
            // ComponentPresentationTypeEnum values share one entry, and a hit returns it whatever
            // type was asked for.
            Serializable key = createKey(publicationId, componentId, templateId);
            ComponentPresentation result = (ComponentPresentation) componentPresentationCache.get(key);
            if (result == null) {
                result = wrappedDAO.getComponentPresentation(publicationId, componentId, templateId, componentPresentationType);
                // Null results are not stored, so a presentation missing from storage is requested
                // again on each call.
                if (result != null) {
                    componentPresentationCache.put(key, result);
                }
            }
            return result;
        } else {
            // Inside a transaction the cache is neither read nor filled.
            return wrappedDAO.getComponentPresentation(publicationId, componentId, templateId, componentPresentationType);
        }
    }

    //
    // Static helper methods
    //

    private static Serializable createKey(ComponentPresentation cp) {
        return createKey(cp.getPublicationId(), cp.getComponentId(), cp.getTemplateId());
    }

    private static Serializable createKey(int publicationId, int componentId, int templateId) {
        return KeyGenerator.createKey(publicationId, componentId, templateId);
    }
}
