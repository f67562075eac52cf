/*
 * Wraps a time-frame DAO and caches findById results in the Timeframe cache, keyed by the id as a
 * long, but only outside transactions. Each write delegates first and then invalidates that id's
 * entry, while findLastByPresentationId bypasses the cache.
 */
package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.storage.TimeFrame;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.TimeFrameDAO;

import java.io.Serializable;

public class CachedTimeFrameDAO extends CachedBaseDAO implements TimeFrameDAO {

    private final TimeFrameDAO wrappedDAO;
    private Cache timeframeCache = CacheFactory.getInstance().getCache("com.telmerex.timeframes.Timeframe");

    public CachedTimeFrameDAO(BaseDAO wrappedDAO) {
        super(wrappedDAO);
        this.wrappedDAO = (TimeFrameDAO)wrappedDAO;
    }

    @Override
    public TimeFrame close(TimeFrame timeframe) throws StorageException {
        TimeFrame closed = this.wrappedDAO.close(timeframe);
        // The key comes from the returned time frame, whereas remove uses the argument's id.
        invalidate("com.telmerex.timeframes.Timeframe", (long) closed.getTimeFrameId());
        return closed;
    }

    @Override
    public TimeFrame create(TimeFrame timeframe) throws StorageException {
        TimeFrame created = this.wrappedDAO.create(timeframe);
        invalidate("com.telmerex.timeframes.Timeframe", (long) created.getTimeFrameId());
        return created;
    }

    @Override
    public TimeFrame findById(int id) throws StorageException {
        if (isNotInTransaction()) {

            // The int is widened to a Long, so id 42 becomes 42L. Every invalidate call casts to
            // long the same way so that the keys match.
            Serializable key = (long)id;

            TimeFrame timeframe = (TimeFrame) timeframeCache.get(key);
            if (timeframe == null) {
                timeframe = this.wrappedDAO.findById(id);
                // The result is put even when the wrapped DAO returns null, and a null read still
                // counts as a miss, so that id is looked up again next time.
                timeframeCache.put(key, timeframe);
            }

            return timeframe;

        } else {
            return this.wrappedDAO.findById(id);
        }
    }

    @Override
    public TimeFrame findLastByPresentationId(int presentationId) throws StorageException {
        return this.wrappedDAO.findLastByPresentationId(presentationId);
    }

    @Override
    public TimeFrame update(TimeFrame timeFrame) throws StorageException {
        TimeFrame updated = this.wrappedDAO.update(timeFrame);
        invalidate("com.telmerex.timeframes.Timeframe", (long) updated.getTimeFrameId());
        return updated;
    }

    @Override
    public void remove(TimeFrame timeframe) throws StorageException {
        this.wrappedDAO.remove(timeframe);
        invalidate("com.telmerex.timeframes.Timeframe", (long) timeframe.getTimeFrameId());
    }
}
