/*
 * Records page visit counts per page, user and timeframe, and reads back ranked totals. Single
 * rows are found by that three-part key. The two ranking finders run an aggregate JPQL query that
 * sums visitValue per page and sorts descending. They then copy the first nrOfResults rows into
 * new PageVisit objects. update adds to an existing row or creates a new one, so repeated calls
 * build a running total.
 */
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

@Component("JPAPageVisitDAO")
@Scope("prototype")
public class JPAPageVisitDAO extends JPABaseDAO implements PageVisitDAO {

    private static Logger log = LoggerFactory.getLogger(JPAPageVisitDAO.class);

    public JPAPageVisitDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, entityManagerFactory, storageName);
    }

    public JPAPageVisitDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName) {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }


    /**
     * Finds the one row for a page, user and timeframe. update uses this lookup to choose between
     * adding to a stored row and creating a new one.
     */
    public PageVisit findByPageUserAndTimeframeId(int pageId, int userId, int timeframeId) throws StorageException {

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from PageVisit p where p.pageId = :pageId");
        queryBuilder.append(" and p.userId = :userId");
        queryBuilder.append(" and p.timeFrameId = :timeframeId");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("pageId", pageId);
        queryParams.put("userId", userId);
        queryParams.put("timeframeId", timeframeId);

        return executeQuerySingleResult(queryBuilder.toString(), queryParams);
    }

    /**
     * Ranks pages by their total visits in one timeframe, summed over all users.
     */
    public Vector<PageVisit> findByTimeframeId(int timeframeId, int timeframesAgo, int nrOfResults) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select p.pageId, sum(p.visitValue) from PageVisit p where p.timeFrameId = :timeFrameId");
        queryBuilder.append(" group by p.pageId ");
        queryBuilder.append(" order by sum(p.visitValue) desc");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("timeFrameId", timeframeId);

        // Each element is an Object[] of {pageId, sum}. JPQL SUM over an integral field yields
        // Long, which is why the second slot is cast to Long.
        List result = executeQueryListResult(queryBuilder.toString(), queryParams);

        Vector<PageVisit> trackedPages = new Vector<PageVisit>();

        if (result.size() > 0) {
            Iterator it = result.iterator();
            // Stops after nrOfResults rows or at the end of the list, whichever comes first. With
            // 5 ranked pages and nrOfResults 3, only the top 3 are kept; zero or a negative count
            // yields an empty Vector.
            for (int i=0; i<nrOfResults&&it.hasNext(); i++){
                Object objArray = it.next();
                PageVisit pVisit = new PageVisit();

                pVisit.setTimeFrameId(timeframeId);
                // A summed row spans many users, so no single user id applies and -1 is stored.
                pVisit.setUserId(-1);
                pVisit.setPageId((Integer)Array.get(objArray,0));
                pVisit.setVisitValue((Long)Array.get(objArray,1));

                trackedPages.add(pVisit);
            }
        }

        return trackedPages;
    }


    /**
     * Same ranking and row copying as findByTimeframeId, with the sum restricted to one user's
     * rows.
     */
    public Vector<PageVisit> findByUserAndTimeframeId(int userId, int timeframeId, int timeframesAgo, int nrOfResults) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select p.pageId, sum(p.visitValue) from PageVisit p where p.timeFrameId = :timeFrameId");
        queryBuilder.append(" and p.userId = :userId");
        queryBuilder.append(" group by p.pageId ");
        queryBuilder.append(" order by sum(p.visitValue) desc");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("timeFrameId", timeframeId);
        queryParams.put("userId", userId);

        List result = executeQueryListResult(queryBuilder.toString(), queryParams);

        Vector<PageVisit> trackedPages = new Vector<PageVisit>();

        if (result.size() > 0) {
            Iterator it = result.iterator();
            for (int i=0; i<nrOfResults&&it.hasNext(); i++){
                Object objArray = it.next();
                PageVisit pVisit = new PageVisit();

                pVisit.setTimeFrameId(timeframeId);
                pVisit.setUserId(-1);
                pVisit.setPageId((Integer)Array.get(objArray,0));
                pVisit.setVisitValue((Long)Array.get(objArray,1));

                trackedPages.add(pVisit);
            }
        }

        return trackedPages;
    }

    public void store(PageVisit trackedPage) throws StorageException {
        create(trackedPage);
    }

    /**
     * When a stored row exists, updateValue is added to it: stored 10 plus updateValue 3 gives 13.
     * Otherwise the passed PageVisit is created with updateValue as its starting count, replacing
     * whatever value it carried.
     */
    public void update(PageVisit trackedPage, int updateValue) throws StorageException {
        log.debug("Updating PageVisit with visit value.");
        PageVisit storedPageVisit = findByPageUserAndTimeframeId(trackedPage.getPageId(), trackedPage.getUserId(), trackedPage.getTimeFrameId());

        if (storedPageVisit != null) {
            long newVisitValue = storedPageVisit.getVisitValue() + updateValue;

            storedPageVisit.setVisitValue(newVisitValue);
            update(storedPageVisit);
        }
        else {
            trackedPage.setVisitValue(updateValue);
            create(trackedPage);
        }
    }
}
