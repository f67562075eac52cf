/*
 * Wraps a TimeFrameDAO and caches findById results in one region, but only outside a transaction.
 * Entries are keyed by the time frame id widened to long. Create, close, update and remove call
 * the wrapped DAO first and then invalidate the id of the returned or given time frame, using the
 * same long key.
 */
package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.storage.TimeFrame;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.TimeFrameDAO;

import java.io.Serializable;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 *
 * Cached variant of the <code>TimeFrameDAO</code> interface
 *
 */
@Component("CachedTimeFrameDAO")
@Scope("prototype")
public class CachedTimeFrameDAO extends CachedBaseDAO implements TimeFrameDAO {

    /**
     * Reference to the wrapped version of the DAO with the actual implementation.
     */
    private final TimeFrameDAO wrappedDAO;

    /**
     * Reference to the TimeFrame cache region.
     */
    private Cache timeframeCache;

    /**
     * Creates a new <code>CachedTimeFrameDAO</code>.
     *
     * @param wrappedDAO the actual DAO to wrap
     * @throws ClassCastException wrappedDAO is not an instance of <code>TimeFrameDAO</code>.
     */
    public CachedTimeFrameDAO(BaseDAO wrappedDAO) {
        super(wrappedDAO);
        // The region name must match the string passed to invalidate in every write method.
        this.timeframeCache = CacheFactory.getInstance().getCache("com.telmerex.timeframes.Timeframe");

        // The cast throws ClassCastException when wrappedDAO is not a TimeFrameDAO.
        this.wrappedDAO = (TimeFrameDAO) wrappedDAO;
    }

    @Override
    public TimeFrame close(TimeFrame timeframe) throws StorageException {
        TimeFrame closed = wrappedDAO.close(timeframe);
        // The id is boxed as Long so it equals the key built in findById. An Integer key holding
        // the same number is not equal to a Long key.
        this.invalidate("com.telmerex.timeframes.Timeframe", (long) closed.getTimeFrameId());

        return closed;
    }

    @Override
    public TimeFrame create(TimeFrame timeframe) throws StorageException {
        TimeFrame created = wrappedDAO.create(timeframe);
        this.invalidate("com.telmerex.timeframes.Timeframe", (long) created.getTimeFrameId());
        return created;
    }

    @Override
    public TimeFrame findById(int id) throws StorageException {
        if (this.isNotInTransaction()) {
            // Widening the int id to long matches the keys used by invalidate.
            Serializable key = (long) id;
            TimeFrame timeframe = (TimeFrame) timeframeCache.get(key);
            if (timeframe == null) {
                timeframe = wrappedDAO.findById(id);
                // The loaded value is stored with no null check.
                timeframeCache.put(key, timeframe);
            }
            return timeframe;
        }
        return wrappedDAO.findById(id);
    }

    @Override
    public TimeFrame findLastByPresentationId(int presentationId) throws StorageException {
        // Not cached.
        return wrappedDAO.findLastByPresentationId(presentationId);
    }

    @Override
    public TimeFrame update(TimeFrame timeFrame) throws StorageException {
        TimeFrame updated = wrappedDAO.update(timeFrame);
        this.invalidate("com.telmerex.timeframes.Timeframe", (long) updated.getTimeFrameId());
        return updated;
    }

    @Override
    public void remove(TimeFrame timeframe) throws StorageException {
        wrappedDAO.remove(timeframe);
        // Invalidation uses the argument's id and runs after the wrapped remove returns.
        this.invalidate("com.telmerex.timeframes.Timeframe", (long) timeframe.getTimeFrameId());
    }
}
