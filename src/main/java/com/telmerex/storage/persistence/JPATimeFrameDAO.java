/*
 * Persists TimeFrame entities through JPABaseDAO. Create, update and remove pass straight to the
 * base class, and close is the same call as update. The two finders run JPQL queries with named
 * parameters. findLastByPresentationId makes two queries: it first gets the highest timeFrameId
 * for the presentation, then loads that row through findById.
 */
package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.TimeFrame;
import com.telmerex.storage.dao.TimeFrameDAO;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Data Access Object for TimeFrame entity objects.
 *
 */
@Component ("JPATimeFrameDAO")
@Scope ("prototype")
public class JPATimeFrameDAO extends JPABaseDAO implements TimeFrameDAO
{
    /**
     * Constructs a TimeFrame DAO.
     *
     * @param storageId            a id identifying the persistence unit corresponding to a
     *                             particular storage.
     * @param entityManagerFactory the entity manager factory.
     * @param storageName          the name associated with the entity manager factory
     */
    public JPATimeFrameDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName)
    {
        super(storageId, entityManagerFactory, storageName);
    }

    // Also takes an EntityManager supplied by the caller and hands it to the base class together
    // with the factory.
    public JPATimeFrameDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager,
                           String storageName)
    {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }

    @Override
    public TimeFrame close(TimeFrame timeframe) throws StorageException
    {
        // Closing writes only what the caller has already set on the object, because it is a plain
        // update; any closing state must be set before this call.
        return update(timeframe);
    }

    @Override
    public TimeFrame create(TimeFrame timeframe) throws StorageException
    {
        return super.create(timeframe);
    }

    @Override
    public TimeFrame findById(int id) throws StorageException
    {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("timeframeId", id);
        // The map key timeframeId must match the :timeframeId placeholder in the query text, or
        // binding fails when the query runs.
        return (TimeFrame)executeQuerySingleResult("from TimeFrame t where t.timeFrameId = :timeframeId", queryParams);
    }

    @Override
    public TimeFrame findLastByPresentationId(int presentationId) throws StorageException
    {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("presentationId", presentationId);
        // A JPQL max over no matching rows yields null rather than throwing, so a presentation
        // with no time frames gives maxId null, which is handled next.
        Integer maxId = (Integer)executeQuerySingleResult("select max(t.timeFrameId) from TimeFrame t where presentationId = :presentationId",
                                                         queryParams);
        if (maxId == null)
        {
            return null;
        }
        // Auto-unboxes maxId. For example, ids 3, 7 and 9 for the presentation give 9, and the
        // full entity with id 9 is loaded and returned.
        return findById(maxId);
    }

    @Override
    public TimeFrame update(TimeFrame timeframe) throws StorageException
    {
        return super.update(timeframe);
    }

    @Override
    public void remove(TimeFrame timeframe) throws StorageException
    {
        super.remove(timeframe);
    }
}
