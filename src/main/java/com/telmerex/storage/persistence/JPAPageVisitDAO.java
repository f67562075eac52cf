package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.PageVisit;
import com.telmerex.storage.dao.PageVisitDAO;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 
 * @see PageVisitDAO
 *
 */
@Component ("JPAPageVisitDAO")
@Scope (value = "prototype")
public class JPAPageVisitDAO extends JPABaseDAO implements PageVisitDAO {

    // Prototype scope makes Spring build a new instance each time this bean is requested, so
    // instances do not share the EntityManager they are constructed with.
    private final static Logger LOG = LoggerFactory.getLogger(JPAPageVisitDAO.class);

    /**
     * 
     * @param storageId
     *            The StorageId that is assigned to this DAO.
     * @param entityManagerFactory
     *            A single {@code EntityManagerFactory} that is used to create
     *            {@code EntityManagers} in the single threaded mode.
     * @param storageName
     *            The name of the storage.
     */
    public JPAPageVisitDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, entityManagerFactory, storageName);
    }

    /**
     * 
     * @param storageId
     *            The StorageId that is assigned to this DAO.
     * @param entityManagerFactory
     *            A single {@code EntityManagerFactory} that is used to create
     *            {@code EntityManagers} in the single threaded mode.
     * @param entityManager
     *            An {@code EntityManager} that is used as main
     *            {@code EntityManager} for the thread.
     * @param storageName
     *            The name of the storage.
     */
    public JPAPageVisitDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName) {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }

    /**
     * <p>
     * Description copied from {@link PageVisitDAO#findByPageUserAndTimeframeId}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public PageVisit findByPageUserAndTimeframeId(int pageId, int userId, int timeframeId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("pageId", pageId);
        queryParams.put("userId", userId);
        queryParams.put("timeframeId", timeframeId);
        return (PageVisit) executeQuerySingleResult("from PageVisit p where p.pageId = :pageId and p.userId = :userId and p.timeFrameId = :timeframeId", queryParams);
    }

    /**
     * <p>
     * Description copied from
     * {@link PageVisitDAO#findByTimeframeId(int, int, int)}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings ("unchecked")
    public Vector<PageVisit> findByTimeframeId(int timeframeId, int timeframesAgo, int nrOfResults) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("timeFrameId", timeframeId);
        // One row per page, summing visitValue over every user in the timeframe, highest sum
        // first. The loop below therefore takes the top pages.
        List result = executeQueryListResult("select p.pageId, sum(p.visitValue) from PageVisit p where p.timeFrameId = :timeFrameId group by p.pageId  order by sum(p.visitValue) desc", queryParams);
        Vector<PageVisit> trackedPages = new Vector<PageVisit>();
        if (result.size() > 0) {
            PageVisit pVisit;
            Iterator it = result.iterator();
            // Stops at nrOfResults rows or at the end of the result, whichever comes first. With
            // 10 rows and nrOfResults 3, the first three pages are returned. Zero or a negative
            // nrOfResults gives an empty vector.
            for (int i = 0; i < nrOfResults && it.hasNext(); i++) {
                Object objArray = it.next();
                pVisit = new PageVisit();
                pVisit.setTimeFrameId(timeframeId);
                // The row is a sum over all users, so no single user id applies.
                pVisit.setUserId(-1);
                // Each row is an Object[] of {pageId, sum}. JPQL SUM over an integral field yields
                // Long, which is why index 1 is cast to Long.
                pVisit.setPageId((Integer) Array.get(objArray, 0));
                pVisit.setVisitValue((Long) Array.get(objArray, 1));
                trackedPages.add(pVisit);
            }
        }
        return trackedPages;
    }

    /**
     * <p>
     * Description copied from
     * {@link PageVisitDAO#findByUserAndTimeframeId(int, int, int, int)}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings ("unchecked")
    public Vector<PageVisit> findByUserAndTimeframeId(int userId, int timeframeId, int timeframesAgo, int nrOfResults) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("timeFrameId", timeframeId);
        queryParams.put("userId", userId);
        // The same grouping as findByTimeframeId, narrowed to one user's visits.
        List result = executeQueryListResult("select p.pageId, sum(p.visitValue) from PageVisit p where p.timeFrameId = :timeFrameId and p.userId = :userId group by p.pageId  order by sum(p.visitValue) desc", queryParams);
        Vector<PageVisit> trackedPages = new Vector<PageVisit>();
        if (result.size() > 0) {
            PageVisit pVisit;
            Iterator it = result.iterator();
            for (int i = 0; i < nrOfResults && it.hasNext(); i++) {
                Object objArray = it.next();
                pVisit = new PageVisit();
                pVisit.setTimeFrameId(timeframeId);
                pVisit.setUserId(-1);
                pVisit.setPageId((Integer) Array.get(objArray, 0));
                pVisit.setVisitValue((Long) Array.get(objArray, 1));
                trackedPages.add(pVisit);
            }
        }
        return trackedPages;
    }

    /**
     * <p>
     * Description copied from {@link PageVisitDAO#store}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public void store(PageVisit trackedPage) throws StorageException {
        create(trackedPage);
    }

    /**
     * <p>
     * Description copied from {@link PageVisitDAO#update}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public void update(PageVisit trackedPage, int updateValue) throws StorageException {
        LOG.debug("Updating PageVisit with visit value.");
        // A null result from the lookup is taken as meaning no stored row exists yet for this
        // page, user and timeframe.
        PageVisit storedPageVisit = findByPageUserAndTimeframeId(trackedPage.getPageId(), trackedPage.getUserId(), trackedPage.getTimeFrameId());
        if (null != storedPageVisit) {
            // Adds to the stored total in long arithmetic. For example, stored 5 plus updateValue
            // 3 gives 8. A negative updateValue lowers the total.
            long newVisitValue = storedPageVisit.getVisitValue() + updateValue;
            storedPageVisit.setVisitValue(newVisitValue);
            update(storedPageVisit);
        } else {

            // A new row starts at updateValue, and any visit value already on trackedPage is
            // overwritten.
            trackedPage.setVisitValue(updateValue);
            create(trackedPage);
        }
    }
}
