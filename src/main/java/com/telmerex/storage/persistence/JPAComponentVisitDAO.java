/*
 * Stores and reads per-component visit values through the JPA helpers of JPABaseDAO, with each row
 * keyed by component id, user id and time frame id. Every write method first looks the key up with
 * findByPrimaryKey, then chooses between the base class's create and update, so the key triple
 * acts as the identity of a row. load copies a stored value into the caller's object, and update
 * adds to the stored value. The two list queries sum values per component across a time frame.
 * Null arguments to load, store, update and remove are logged and ignored rather than rejected.
 */
package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ComponentVisit;
import com.telmerex.storage.dao.ComponentVisitDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("JPAComponentVisitDAO") 
@Scope("prototype") 
public class JPAComponentVisitDAO extends JPABaseDAO
    implements ComponentVisitDAO
{
    private static final Logger LOG = LoggerFactory.getLogger(JPAComponentVisitDAO.class);

    /**
     * JPADAOFactory.configureBundle uses this constructor, passing the storage id, the storage's
     * EntityManagerFactory and the typeMapping name from the configuration. The bean name
     * JPAComponentVisitDAO matches the simple class name the factory looks up.
     */
    public JPAComponentVisitDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName)
    {
        super(storageId, entityManagerFactory, storageName);
    }

    /**
     * JPADAOFactory uses this constructor for transactional access, passing the EntityManager it
     * opened and began a transaction on for one transaction id.
     */
    public JPAComponentVisitDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName)
    {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }

    /**
     * Overwrites the caller's visitValue with the stored value for its key, or with 0 when no row
     * matches, so a value set before the call is never kept.
     */
    @Override
    public void load(ComponentVisit componentVisit)
        throws StorageException
    {
        LOG.debug("Loading visitValue into componentVisit.");
        if (componentVisit != null)
        {
            ComponentVisit temp = findByPrimaryKey(componentVisit.getComponentId(), componentVisit.getUserId(), componentVisit.getTimeFrameId());
            double visitValue = 0;
            // A null result from findByPrimaryKey counts as no stored row; for example, key (7, 3,
            // 2) with no row leaves visitValue at 0.0.
            if (temp != null)
            {
                visitValue = temp.getVisitValue();
            }
            componentVisit.setVisitValue(visitValue);
            LOG.debug("Set visit value {} for component visit.", visitValue);
            return;
        }
        else
        {
            LOG.debug("No component visit to load into.");
            return;
        }
    }

    /**
     * Inserts the object if its key is not stored yet; otherwise updates the stored row with the
     * object's full state, including its visitValue.
     */
    @Override
    public void store(ComponentVisit componentVisit)
        throws StorageException
    {
        LOG.debug("Storing visitValue into componentVisit.");
        if (componentVisit != null)
        {
            int componentId = componentVisit.getComponentId();
            int userId = componentVisit.getUserId();
            int timeFrameId = componentVisit.getTimeFrameId();
            
            // This lookup costs one query per store and is what decides between create and update.
            if (findByPrimaryKey(componentId, userId, timeFrameId) == null)
            {
                LOG.debug("Component visit not yet in storage...persisting.");
                super.create(componentVisit);
            }
            else
            {
                LOG.debug("Component visi already in storage...only updating.");
                super.update(componentVisit);
            }
        }
        else
        {
            LOG.debug("No component visit to store to storage.");
        }
    }

    /**
     * Adds updateValue to the stored value instead of replacing it, or creates the row with
     * updateValue when the key is new. For example, a stored 3.5 plus updateValue 2.0 is written
     * as 5.5, while a missing row is created with 2.0. The caller's own visitValue is never read,
     * and the caller's object is not modified.
     */
    @Override
    public void update(ComponentVisit componentVisit, double updateValue)
        throws StorageException
    {
        LOG.debug("Updating componentVisit with visit value.");
        if (componentVisit != null)
        {
            int componentId = componentVisit.getComponentId();
            int userId = componentVisit.getUserId();
            int timeFrameId = componentVisit.getTimeFrameId();
            ComponentVisit dbCV = findByPrimaryKey(componentId, userId, timeFrameId);
            if (dbCV != null)
            {
                // A fresh object carrying only the key and the summed value goes to the base
                // update, so dbCV itself is not changed here.
                ComponentVisit updateCV = new ComponentVisit();
                updateCV.setComponentId(componentId);
                updateCV.setUserId(userId);
                updateCV.setTimeFrameId(timeFrameId);
                double newValue = dbCV.getVisitValue() + updateValue;
                updateCV.setVisitValue(newValue);
                LOG.debug("ComponentVisit already in storage...updating with sum value.");
                super.update(updateCV);
                return;
            }
            else
            {
                ComponentVisit newCV = new ComponentVisit();
                newCV.setComponentId(componentId);
                newCV.setUserId(userId);
                newCV.setTimeFrameId(timeFrameId);
                newCV.setVisitValue(updateValue);
                LOG.debug("ComponentVisit not yet in storage...creating one with given visit value.");
                super.create(newCV);
                return;
            }
        }
        else
        {
            LOG.debug("No component visit to update.");
        }
    }

    /**
     * Deletes only when a row with the same key is found; otherwise it just logs. The caller's
     * instance, not foundCV, goes to the base remove.
     */
    @Override
    public void remove(ComponentVisit componentVisit)
        throws StorageException
    {
        LOG.debug("Removing componentVisit from storage.");
        if (componentVisit != null)
        {
            ComponentVisit foundCV = findByPrimaryKey(componentVisit.getComponentId(), componentVisit.getUserId(), componentVisit.getTimeFrameId());
            if (foundCV != null)
            {
                LOG.debug("Removing componentVisit from storage.");
                super.remove(componentVisit);
                return;
            }
            else
            {
                LOG.debug("Could not find componentVisit to remove from storage");
                return;
            }
        }
        else
        {
            LOG.debug("No component visit to remove from storage.");
        }
    }

    /**
     * Binds the three key parts as named parameters and expects at most one matching row; the
     * other methods here treat a null return as no row.
     */
    @Override
    public ComponentVisit findByPrimaryKey(int componentId, int userId, int timeFrameId)
        throws StorageException
    {
        LOG.debug("Finding componentVisit from storage by primary key.");
        Map<String, Object> params = new HashMap<>();
        params.put("componentId", componentId);
        params.put("userId", userId);
        params.put("timeFrameId", timeFrameId);
        return (ComponentVisit)this.executeQuerySingleResult("FROM ComponentVisit cv WHERE cv.componentId = :componentId AND cv.userId = :userId AND cv.timeFrameId = :timeFrameId", params); 
    }

    /**
     * Returns components ranked by total visit value in the time frame across all users, with
     * nrOfResults handed to the list query. For example, rows (component 7, user 1, 2.0), (7, user
     * 2, 3.0) and (9, user 1, 4.0) give [7 → 5.0, 9 → 4.0].
     */
    @Override
    public List<ComponentVisit> findByTimeFrameId(int timeFrameId, int nrOfResults)
        throws StorageException
    {
        LOG.debug("Finding list of componentVisits from storage by timeFrameId.");
        Map<String, Object> params = new HashMap<>();
        params.put("timeFrameId", timeFrameId);
        List<Object[]> initialResults = (List)this.executeQueryListResult("SELECT cv.componentId, SUM(cv.visitValue) FROM ComponentVisit cv WHERE cv.timeFrameId = :timeFrameId GROUP BY cv.componentId ORDER BY SUM(cv.visitValue) DESC", params, nrOfResults);
        List<ComponentVisit> results = new ArrayList<>();
        if (initialResults != null)
        {
            for (Object objects[] : initialResults)
            {
                // Rows with fewer than two columns are skipped, so the result can be shorter than
                // the query output; a null query result yields an empty list.
                if (objects.length >= 2)
                {
                    ComponentVisit cv = new ComponentVisit();
                    cv.setTimeFrameId(timeFrameId);
                    cv.setComponentId((Integer)objects[0]);
                    cv.setVisitValue((Double)objects[1]);
                    // aggregated over all users
                    cv.setUserId(-1);
                    results.add(cv);
                }
            }
        }
        return results;
    }

    /**
     * Gives the same ranking as findByTimeFrameId but counts only one user's rows, so each
     * returned object carries that userId instead of -1.
     */
    @Override
    public List<ComponentVisit> findByUserAndTimeFrameId(int userId, int timeFrameId, int nrOfResults)
        throws StorageException
    {
        LOG.debug("Finding list of componentVisits from storage by userId and timeFrameId.");
        Map<String, Object> params = new HashMap<>();
        params.put("timeFrameId", timeFrameId);
        params.put("userId", userId);
        List<Object[]> initialResults = (List)this.executeQueryListResult("SELECT cv.componentId, SUM(cv.visitValue) FROM ComponentVisit cv WHERE cv.timeFrameId = :timeFrameId AND cv.userId = :userId GROUP BY cv.componentId ORDER BY SUM(cv.visitValue) DESC", params, nrOfResults);
        List<ComponentVisit> results = new ArrayList<>();
        if (initialResults != null)
        {
            for (Object objects[] : initialResults)
            {
                if (objects.length >= 2)
                {
                    ComponentVisit cv = new ComponentVisit();
                    cv.setTimeFrameId(timeFrameId);
                    cv.setComponentId((Integer)objects[0]);
                    cv.setVisitValue((Double)objects[1]);
                    cv.setUserId(userId);
                    results.add(cv);
                }
            }
        }
        return results;
    }

}
