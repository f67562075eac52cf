/*
 * Wraps a ComponentLinkClickDAO with a read-through cache for single-record lookups by the
 * four-part key of component, referring page, user and time frame. Writes go to the wrapped DAO
 * first and then invalidate the matching entry in the ComponentLinkClick cache region, so later
 * reads reload from storage. The list queries and load always bypass the cache.
 */
package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.ComponentLinkClick;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.ComponentLinkClickDAO;

import java.io.Serializable;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Cached implementation of ComponentLinkClickDAO.
 */
@Scope("prototype")
@Component("CachedComponentLinkClickDAO")
public class CachedComponentLinkClickDAO extends CachedBaseDAO implements ComponentLinkClickDAO {

    private final ComponentLinkClickDAO wrappedDAO;

    private final Cache clcCache;

    /**
     * Create a new CachedComponentLinkClickDAO instance
     *
     * @param wrappedDAO The ComponentLinkClickDAO object to wrap and delegate to.
     */
    public CachedComponentLinkClickDAO(BaseDAO wrappedDAO) {
        super(wrappedDAO);
        // The cast throws ClassCastException at construction if the given BaseDAO does not
        // implement ComponentLinkClickDAO, so a wrong wiring fails before any call is made.
        this.wrappedDAO = (ComponentLinkClickDAO) wrappedDAO;
        // The region is named after the entity class, the same name passed to invalidate below, so
        // reads and invalidations work on one region.
        clcCache = CacheFactory.getInstance().getCache(ComponentLinkClick.class.getName());
    }

    @Override
    public void load(ComponentLinkClick entityToLoad) throws StorageException {
        wrappedDAO.load(entityToLoad);
    }

    @Override
    public void store(ComponentLinkClick itemToStore) throws StorageException {
        // Invalidation runs only after the wrapped store returns; if the store throws
        // StorageException, the cached entry is left as it was.
        wrappedDAO.store(itemToStore);
        invalidate(ComponentLinkClick.class.getName(), createKey(itemToStore));
    }

    @Override
    public void update(ComponentLinkClick itemToUpdate, int updateValue) throws StorageException {
        wrappedDAO.update(itemToUpdate, updateValue);
        invalidate(ComponentLinkClick.class.getName(), createKey(itemToUpdate));
    }

    @Override
    public void remove(ComponentLinkClick itemToRemove) throws StorageException {
        wrappedDAO.remove(itemToRemove);
        invalidate(ComponentLinkClick.class.getName(), createKey(itemToRemove));
    }


    @Override
    public ComponentLinkClick findByPrimaryKey(int componentId,
                                               int referringPageId,
                                               int userId,
                                               int timeFrameId) throws StorageException {
        // When isNotInTransaction() reports false, the cache is neither read nor filled, and the
        // call goes straight to the wrapped DAO.
        if (isNotInTransaction()) {
            Serializable key = createKey(componentId, referringPageId, userId, timeFrameId);
            ComponentLinkClick result = (ComponentLinkClick) clcCache.get(key);
            if (result == null) {
                result = wrappedDAO.findByPrimaryKey(componentId, referringPageId, userId, timeFrameId);
                // Null results are not cached, so a record that does not exist is looked up in
                // storage on every call.
                if (result != null) {
                    clcCache.put(key, result);
                }
            }
            return result;
        } else {
            return wrappedDAO.findByPrimaryKey(componentId, referringPageId, userId, timeFrameId);
        }
    }

    @Override
    public List<ComponentLinkClick> findByTimeFrameId(int timeFrameId, int nrOfResults) throws StorageException {
        return wrappedDAO.findByTimeFrameId(timeFrameId, nrOfResults);
    }

    @Override
    public List<ComponentLinkClick> findByUserAndTimeFrameId(int userId,
                                                             int timeFrameId,
                                                             int nrOfResults) throws StorageException {
        return wrappedDAO.findByUserAndTimeFrameId(userId, timeFrameId, nrOfResults);
    }

    //
    // Static helper methods
    //

    private static Serializable createKey(ComponentLinkClick clc) {
        // Builds the key from the entity's own four ids in the same order as the finder, so
        // invalidation hits the entry a lookup stored; for example, component 5, page 9, user 2
        // and frame 1 give the key that findByPrimaryKey(5, 9, 2, 1) uses.
        return createKey(clc.getComponentId(), clc.getReferringPageId(), clc.getUserId(), clc.getTimeFrameId());
    }

    private static Serializable createKey(int componentId,
                                          int referringPageId,
                                          int userId,
                                          int timeFrameId) {
        return KeyGenerator.createKey(componentId, referringPageId, userId, timeFrameId);
    }
}
