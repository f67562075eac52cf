/*
 * Wraps a PageVisitDAO and caches only the single-visit lookup by page, user and timeframe, and
 * only outside transactions. The two list queries always go to the wrapped DAO. store and update
 * write through first, then invalidate the entry whose key is rebuilt from the visit's own ids, so
 * later reads reload from storage.
 */
package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.PageVisit;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.PageVisitDAO;

import java.io.Serializable;
import java.util.Vector;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Caching-decorator for the {@link com.telmerex.storage.dao.PageVisitDAO}.
 */
@Component("CachedPageVisitDAO")
@Scope("prototype")
public class CachedPageVisitDAO extends CachedBaseDAO implements PageVisitDAO {
	private final PageVisitDAO wrappedDAO;
	private final Cache trackedPageCache;

	public CachedPageVisitDAO(BaseDAO wrappedDAO) {
		super(wrappedDAO);
		this.trackedPageCache = CacheFactory.getInstance().getCache(
				"com.telmerex.tracking.pages.TrackedPage");
		// The argument must also implement PageVisitDAO, otherwise this cast throws
		// ClassCastException.
		this.wrappedDAO = (PageVisitDAO) wrappedDAO;
	}

	@Override
	public PageVisit findByPageUserAndTimeframeId(final int pageId,
			final int userId, final int timeframeId) throws StorageException {
		if (isNotInTransaction()) {
			Serializable key = KeyGenerator.createKey(pageId, userId, timeframeId);
			PageVisit trackedPage = (PageVisit) this.trackedPageCache.get(key);
			// A missing visit is not cached, so repeated misses reach the wrapped DAO each time.
			if (trackedPage == null) {
				trackedPage = this.wrappedDAO.findByPageUserAndTimeframeId(
						pageId, userId, timeframeId);
				if (trackedPage != null) {
					this.trackedPageCache.put(key, trackedPage);
				}
			}
			return trackedPage;
		}
		// Inside a transaction the cache is neither read nor filled.
		return this.wrappedDAO.findByPageUserAndTimeframeId(pageId, userId,
				timeframeId);
	}

	@Override
	public Vector<PageVisit> findByTimeframeId(final int timeframeId,
			final int timeframesAgo, final int nrOfResults)
			throws StorageException {
		return this.wrappedDAO.findByTimeframeId(timeframeId, timeframesAgo,
				nrOfResults);
	}

	@Override
	public Vector<PageVisit> findByUserAndTimeframeId(final int userId,
			final int timeframeId, final int timeframesAgo,
			final int nrOfResults) throws StorageException {
		return this.wrappedDAO.findByUserAndTimeframeId(userId, timeframeId,
				timeframesAgo, nrOfResults);
	}

	@Override
	public void store(final PageVisit trackedPage) throws StorageException {
		this.wrappedDAO.store(trackedPage);
		// Invalidation follows the write, so if store throws, no invalidation is requested.
		invalidate("com.telmerex.tracking.pages.TrackedPage", createKey(trackedPage));
	}

	@Override
	public void update(final PageVisit trackedPage, final int updateValue) throws StorageException {
		this.wrappedDAO.update(trackedPage, updateValue);
		invalidate("com.telmerex.tracking.pages.TrackedPage", createKey(trackedPage));
	}

	private static Serializable createKey(final PageVisit trackedPage) {
		// The order pageId, userId, timeframeId must match the order used in
		// findByPageUserAndTimeframeId. Swapping them builds a different key, and invalidation
		// would miss the cached visit.
		return KeyGenerator.createKey(trackedPage.getPageId(), trackedPage.getUserId(), trackedPage.getTimeFrameId());
	}

}
