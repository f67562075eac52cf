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

/**
 * DAO for visit values keyed by component, user and time frame. Prototype scope makes every
 * getBean call with constructor arguments build a new instance, which JPADAOFactory relies on to
 * get one DAO per storage or per transaction.
 */
@Component("JPAComponentVisitDAO")
@Scope("prototype")
public class JPAComponentVisitDAO extends JPABaseDAO implements ComponentVisitDAO {
    private final Logger log = LoggerFactory.getLogger(JPAComponentVisitDAO.class);


    /**
     * Constructor of the class
     *
     * @param storageId
     * @param entityManagerFactory
     * @param storageName
     */
    public JPAComponentVisitDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, entityManagerFactory, storageName);
    }

    /**
     * Constructor of the class (for transactional support)
     *
     * @param storageId
     * @param entityManagerFactory
     * @param storageName
     */
    public JPAComponentVisitDAO(String storageId, EntityManagerFactory entityManagerFactory,
                                EntityManager entityManager, String storageName) {
        // JPADAOFactory uses this constructor inside a transaction. The entity manager it passes
        // already has a begun transaction.
        super(storageId, entityManagerFactory, entityManager, storageName);
    }


    /**
     * Overwrites only visitValue on the given object. The stored value is used when a row exists,
     * otherwise 0. A null argument is logged and ignored.
     */
    @Override
    public void load(ComponentVisit componentVisit) throws StorageException {
        log.debug("Loading visitValue into componentVisit.");
        if (componentVisit != null) {
            double visitValue;
            // Try to find existing componentVisit from storage
            ComponentVisit temp = findByPrimaryKey(componentVisit.getComponentId(), componentVisit.getUserId(), componentVisit.getTimeFrameId());
            if (temp != null) {
                visitValue = temp.getVisitValue();
            } else {
                visitValue = 0;
            }
            componentVisit.setVisitValue(visitValue);
            log.debug("Set visit value {} for component visit.", visitValue);
        } else {
            log.debug("No component visit to load into.");
        }
    }

    /**
     * Insert or update by the three key fields. The caller's visitValue replaces the stored one
     * rather than being added to it; update(cv, value) is the summing variant.
     */
    @Override
    public void store(ComponentVisit componentVisit) throws StorageException {
        log.debug("Storing visitValue into componentVisit.");
        if (componentVisit != null) {
            int componentId = componentVisit.getComponentId();
            int userId = componentVisit.getUserId();
            int timeFrameId = componentVisit.getTimeFrameId();
            // does the object already exist in storage?
            ComponentVisit resultCV = findByPrimaryKey(componentId, userId, timeFrameId);
            if (resultCV != null) {
                log.debug("Component visi already in storage...only updating.");
                super.update(componentVisit);
            } else {
                log.debug("Component visit not yet in storage...persisting.");
                super.create(componentVisit);
            }
        } else {
            log.debug("No component visit to store to storage.");
        }
    }

    /**
     * Adds updateValue to the stored value. For example, stored 3.0 plus updateValue 2.5 is
     * written as 5.5. With no row, a new one holds updateValue alone, as if the old value were 0.
     * Only the key fields of the given object are read; its visitValue is ignored.
     */
    @Override
    public void update(ComponentVisit componentVisit, double updateValue) throws StorageException {
        log.debug("Updating componentVisit with visit value.");
        if (componentVisit != null) {
            int componentId = componentVisit.getComponentId();
            int userId = componentVisit.getUserId();
            int timeFrameId = componentVisit.getTimeFrameId();
            // does the object already exist in storage?

            ComponentVisit dbCV = findByPrimaryKey(componentId, userId, timeFrameId);

            if (dbCV != null) {
                // A fresh object carries the key and the summed value, so the caller's object is
                // left unchanged.
                ComponentVisit updateCV = new ComponentVisit();
                updateCV.setComponentId(componentId);
                updateCV.setUserId(userId);
                updateCV.setTimeFrameId(timeFrameId);
                // counting new visit value by summing the old value with the new updateValue
                double newVisitValue = dbCV.getVisitValue() + updateValue;
                // set new visit value to the new object
                updateCV.setVisitValue(newVisitValue);
                log.debug("ComponentVisit already in storage...updating with sum value.");
                super.update(updateCV);
            } else {
                // trying to create a new object
                ComponentVisit newCV = new ComponentVisit();
                newCV.setComponentId(componentId);
                newCV.setUserId(userId);
                newCV.setTimeFrameId(timeFrameId);
                newCV.setVisitValue(updateValue);
                log.debug("ComponentVisit not yet in storage...creating one with given visit value.");
                super.create(newCV);
            }
        } else {
            log.debug("No component visit to update.");
        }
    }

    /**
     * Removes only when a row with the same key exists, otherwise just logs. It is the caller's
     * object that is passed to the base remove.
     */
    @Override
    public void remove(ComponentVisit componentVisit) throws StorageException {
        log.debug("Removing componentVisit from storage.");
        if (componentVisit != null) {
            ComponentVisit foundCV = findByPrimaryKey(componentVisit.getComponentId(), componentVisit.getUserId(), componentVisit.getTimeFrameId());
            if (foundCV != null) {
                log.debug("Removing componentVisit from storage.");
                super.remove(componentVisit);
            } else {
                log.debug("Could not find componentVisit to remove from storage");
            }
        } else {
            log.debug("No component visit to remove from storage.");
        }
    }

    /**
     * All three ids must match. Every caller in this class treats a null result as no stored row.
     */
    @Override
    public ComponentVisit findByPrimaryKey(int componentId, int userId, int timeFrameId) throws StorageException {
        log.debug("Finding componentVisit from storage by primary key.");
        StringBuilder select = new StringBuilder("FROM ComponentVisit cv WHERE ");
        select.append("cv.componentId = :componentId AND cv.userId = :userId ");
        select.append("AND cv.timeFrameId = :timeFrameId");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("componentId", componentId);
        queryParams.put("userId", userId);
        queryParams.put("timeFrameId", timeFrameId);

        return (ComponentVisit) executeQuerySingleResult(select.toString(), queryParams);
    }

    /**
     * This method does the aggregation of the visit values in the db and returns a list of ComponentVisits.
     *
     * @param timeFrameId [int] the id of time frame for which we want the component visits
     * @param nrOfResults [int] the number of results that we want to receive
     * @return A list of ComponentVisits
     * @throws StorageException  Something went wrong...
     */
    @Override
    public List<ComponentVisit> findByTimeFrameId(int timeFrameId, int nrOfResults) throws StorageException {
        log.debug("Finding list of componentVisits from storage by timeFrameId.");

        // Creating query
        StringBuilder select = new StringBuilder("SELECT cv.componentId, SUM(cv.visitValue) FROM ");
        select.append("ComponentVisit cv WHERE cv.timeFrameId = :timeFrameId ");
        // Sums across all users per component. For example, user 1 with 2.0 and user 2 with 3.0 on
        // component 7 give one entry for component 7 with 5.0.
        select.append("GROUP BY cv.componentId ");
        select.append("ORDER BY SUM(cv.visitValue) DESC");

        // Creating parameters
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("timeFrameId", timeFrameId);

        // nrOfResults goes to the base query as the result limit. Because of the descending order,
        // that yields the top N components.
        List<Object[]> initialResults = executeQueryListResult(select.toString(), queryParams, nrOfResults);

        // Construct our list of component visits
        List<ComponentVisit> results = new ArrayList<ComponentVisit>();
        // A null query result gives an empty list, never null.
        if (initialResults != null) {
            for (Object[] objects : initialResults) {
                // Rows with fewer than two columns are skipped.
                if (objects.length >= 2) {
                    ComponentVisit cv = new ComponentVisit();
                    cv.setTimeFrameId(timeFrameId);
                    // Relies on the id column coming back as Integer and the sum as Double. Any
                    // other mapped type throws ClassCastException here.
                    cv.setComponentId((Integer) objects[0]);
                    cv.setVisitValue((Double) objects[1]);
                    cv.setUserId(-1);   // to indicate there there's no particular user here...
                    results.add(cv);
                }
            }
        }

        return results;
    }

    /**
     * This method does the aggregation of the visit values in the db and returns a list of ComponentVisits.
     *
     * @param userId      [int] the id of the user whose viewed components we want
     * @param timeFrameId [int] the id of time frame for which we want the component visits
     * @param nrOfResults [int] the number of results that we want to receive
     * @return A list of ComponentVisits
     * @throws StorageException  Something went wrong...
     */
    @Override
    public List<ComponentVisit> findByUserAndTimeFrameId(int userId, int timeFrameId, int nrOfResults)
                                                                                                     throws StorageException {
        log.debug("Finding list of componentVisits from storage by userId and timeFrameId.");

        // Creating query
        StringBuilder select = new StringBuilder("SELECT cv.componentId, SUM(cv.visitValue) FROM ");
        select.append("ComponentVisit cv WHERE ");
        // Same aggregation as findByTimeFrameId, restricted to one user's rows.
        select.append("cv.timeFrameId = :timeFrameId AND cv.userId = :userId ");
        select.append("GROUP BY cv.componentId ");
        select.append("ORDER BY SUM(cv.visitValue) DESC");

        // Creating parameters
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("timeFrameId", timeFrameId);
        queryParams.put("userId", userId);

        List<Object[]> initialResults = executeQueryListResult(select.toString(), queryParams, nrOfResults);

        // Construct our list of component visits
        List<ComponentVisit> results = new ArrayList<ComponentVisit>();
        if (initialResults != null) {
            for (Object[] objects : initialResults) {
                if (objects.length >= 2) {
                    ComponentVisit cv = new ComponentVisit();
                    cv.setTimeFrameId(timeFrameId);
                    cv.setComponentId((Integer) objects[0]);
                    cv.setVisitValue((Double) objects[1]);
                    // All rows belong to this user, so the real id is kept instead of -1.
                    cv.setUserId(userId);
                    results.add(cv);
                }
            }
        }

        return results;
    }
}
