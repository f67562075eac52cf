/*
 * Stores and looks up TimeFrame entities through the shared JPA base class, and is registered with
 * Spring as a prototype bean named JPATimeFrameDAO, so each lookup of that bean gets its own
 * instance. Create, update, close and remove hand the entity to the base persistence methods. The
 * finders build JPQL strings with named parameters and run them through the base single-result
 * query helper. Finding the latest frame chains two such queries: an aggregate for the highest id,
 * then a load by that id.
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

@Component("JPATimeFrameDAO")
@Scope("prototype")
public class JPATimeFrameDAO extends JPABaseDAO implements TimeFrameDAO {

    /**
     * Both constructors only forward to the base class; the four-argument form also passes an
     * EntityManager along with the factory.
     */
    public JPATimeFrameDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, entityManagerFactory, storageName);
    }

    public JPATimeFrameDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager,
                           String storageName) {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.storage.dao.TimeFrameDAO#close(com.telmerex.storage.
     * TimeFrame)
     */
    public TimeFrame close(TimeFrame timeframe) throws StorageException {
        // Closing adds no logic of its own and persists the frame's current state through update,
        // so any field marking it closed must already be set on the object by the caller.
        return this.update(timeframe);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.storage.dao.TimeFrameDAO#create(com.telmerex.storage.
     * TimeFrame)
     */
    public TimeFrame create(TimeFrame timeframe) throws StorageException {
        return (TimeFrame) super.create(timeframe);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.storage.dao.TimeFrameDAO#findById(int)
     */
    public TimeFrame findById(int id) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from TimeFrame t where t.timeFrameId = :timeframeId");
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("timeframeId", id);

        // The id is bound as a named parameter instead of being concatenated into the query text.
        return (TimeFrame) executeQuerySingleResult(queryBuilder.toString(), queryParams);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.telmerex.storage.dao.TimeFrameDAO#findLastByPresentationId(int)
     */
    public TimeFrame findLastByPresentationId(int presentationId) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select max(t.timeFrameId) from TimeFrame t where presentationId = :presentationId");
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("presentationId", presentationId);
        // The max aggregate yields the highest timeFrameId for the presentation, which is treated
        // as the last frame; with no frames it comes back null and the method returns null.
        // Example: frames 4, 9 and 11 give 11, then findById(11) loads that row.
        Integer maxId = (Integer) executeQuerySingleResult(queryBuilder.toString(), queryParams);
        if (maxId == null) {
            return null;
        }

        return findById(maxId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.storage.dao.TimeFrameDAO#update(com.telmerex.storage.
     * TimeFrame)
     */
    public TimeFrame update(TimeFrame timeframe) throws StorageException {
        return (TimeFrame) super.update(timeframe);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.storage.dao.TimeFrameDAO#remove(com.telmerex.storage.
     * TimeFrame)
     */
    public void remove(TimeFrame timeframe) throws StorageException {
        super.remove(timeframe);
    }

}
