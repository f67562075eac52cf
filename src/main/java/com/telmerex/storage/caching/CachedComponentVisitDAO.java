/*
 * Adds a read-through cache for ComponentVisit lookups keyed by component, user and time frame in
 * front of a ComponentVisitDAO. Store, update and remove delegate first, then invalidate that key
 * in the ComponentVisit region. load and the time-frame list queries always use the wrapped DAO.
 */
package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.ComponentVisit;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.ComponentVisitDAO;

import java.io.Serializable;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Cached implementation of ComponentVisitDAO.
 */
@Scope("prototype")
@Component("CachedComponentVisitDAO")
public class CachedComponentVisitDAO extends CachedBaseDAO implements ComponentVisitDAO {

    private final ComponentVisitDAO wrappedDAO;

    private final Cache componentVisitCache;

    /**
     * Create a new CachedComponentVisitDAO instance
     *
     * @param wrappedDAO The ComponentVisitDAO object to wrap and delegate to.
     */
    public CachedComponentVisitDAO(BaseDAO wrappedDAO) {
        super(wrappedDAO);
        // The cast throws ClassCastException at construction if the BaseDAO does not implement
        // ComponentVisitDAO.
        this.wrappedDAO = (ComponentVisitDAO) wrappedDAO;
        componentVisitCache = CacheFactory.getInstance().getCache(ComponentVisit.class.getName());
    }

    @Override
    public void load(ComponentVisit entityToLoad) throws StorageException {
        wrappedDAO.load(entityToLoad);
    }

    @Override
    public void store(ComponentVisit itemToStore) throws StorageException {
        wrappedDAO.store(itemToStore);
        invalidate(ComponentVisit.class.getName(), createKey(itemToStore));
    }

    @Override
    public void update(ComponentVisit itemToUpdate, double updateValue) throws StorageException {
        wrappedDAO.update(itemToUpdate, updateValue);
        // Dropping the entry after the update makes the next findByPrimaryKey for these ids reload
        // the new value from storage; if the update throws, no invalidation happens.
        invalidate(ComponentVisit.class.getName(), createKey(itemToUpdate));
    }

    @Override
    public void remove(ComponentVisit itemToRemove) throws StorageException {
        wrappedDAO.remove(itemToRemove);
        invalidate(ComponentVisit.class.getName(), createKey(itemToRemove));
    }


    @Override
    public ComponentVisit findByPrimaryKey(int componentId,
                                           int userId,
                                           int timeFrameId) throws StorageException {
        // When isNotInTransaction() reports false, the cache is bypassed both for reading and for
        // filling.
        if (isNotInTransaction()) {
            Serializable key = createKey(componentId, userId, timeFrameId);
            ComponentVisit result = (ComponentVisit) componentVisitCache.get(key);
            if (result == null) {
                result = wrappedDAO.findByPrimaryKey(componentId, userId, timeFrameId);
                // Only non-null results are cached, so a visit that does not exist is queried on
                // every call.
                if (result != null) {
                    componentVisitCache.put(key, result);
                }
            }
            return result;
        } else {
            return wrappedDAO.findByPrimaryKey(componentId, userId, timeFrameId);
        }

    }

    @Override
    public List<ComponentVisit> findByTimeFrameId(int timeFrameId, int nrOfResults) throws StorageException {
        return wrappedDAO.findByTimeFrameId(timeFrameId, nrOfResults);
    }

    @Override
    public List<ComponentVisit> findByUserAndTimeFrameId(int userId,
                                                         int timeFrameId,
                                                         int nrOfResults) throws StorageException {
        return wrappedDAO.findByUserAndTimeFrameId(userId, timeFrameId, nrOfResults);
    }


    //
    // Static helper methods
    //

    private static Serializable createKey(ComponentVisit componentVisit) {
        // The key uses the entity's component, user and time frame ids in the finder's order, so
        // findByPrimaryKey(7, 3, 12) and a visit with those ids map to the same entry.
        return createKey(componentVisit.getComponentId(), componentVisit.getUserId(), componentVisit.getTimeFrameId());
    }

    private static Serializable createKey(int componentId,
                                          int userId,
                                          int timeFrameId) {
        return KeyGenerator.createKey(componentId, userId, timeFrameId);
    }
}
