package com.telmerex.storage.persistence.session;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.session.PreviewSessionItemDAO;
import com.telmerex.storage.model.session.PreviewSessionItem;
import com.telmerex.storage.persistence.JPABaseDAO;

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
 * JPA implementation of the <code>PreviewSessionItemDAO</code> interface. Provides functionality for persisting /
 * retrieving PreviewSessionItem object instances.
 * 
 */
@Component("JPAPreviewSessionItemDAO")
@Scope("prototype")
public class JPAPreviewSessionItemDAO extends JPABaseDAO implements PreviewSessionItemDAO {

    private static final Logger LOG = LoggerFactory.getLogger(JPAPreviewSessionItemDAO.class);

    /**
     * Both constructors only pass their arguments to the base class. Prototype scope gives each
     * lookup a fresh instance.
     */
    public JPAPreviewSessionItemDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, entityManagerFactory, storageName);
    }

    /**
     * This variant also hands a given EntityManager to the base class.
     */
    public JPAPreviewSessionItemDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName) {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }

    /**
     * Store the PreviewSessionItem object representation of an object for a preview session, where PreviewSession has a
     * unique session id, and each PreviewSessionItem instance has a sessionObjectKey.
     * 
     * @param sessionItem
     *            the PreviewSessionItem object to persist.
     * @return the persisted PreviewSessionItem.
     * @throws com.telmerex.broker.StorageException
     */

    @Override
    public PreviewSessionItem store(PreviewSessionItem sessionItem) throws StorageException {
        LOG.debug("Storing PreviewSessionItem: {}", sessionItem);
        return (PreviewSessionItem) super.create(sessionItem);
    }

    /**
     * Retrieve the PreviewSessionItem identified by the specified sessionId.
     * 
     * @param sessionId
     *            the serializable value representing the PreviewSession id, which has a PreviewSessionItems list as a
     *            Transient field that is loaded at retrieval.
     * @param sessionObjectKey
     *            the String representation of a "prefered" identification for the session item, e.g. the page id,
     *            supplied by the calling code.
     * @param instanceName
     *            the String representation of the name of the single, multi-threaded JVM instance.
     * @return the retrieved single PreviewSessionItem instance, or <code>null</code> if a single result was not possible
     *         to be returned.
     * @throws com.telmerex.broker.StorageException
     *             if the PreviewSessionItem cannot be retrieved.
     */

    @Override
    public PreviewSessionItem findByPrimaryKey(String sessionId, String sessionObjectKey, String instanceName)
            throws StorageException {
        LOG.debug("Retrieving PreviewSessionItem by sessionId: {}, sessionObjectKey: {} and instanceName: {}", sessionId,
                sessionObjectKey, instanceName);

        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("id", sessionId);
        queryParams.put("key", sessionObjectKey);
        queryParams.put("instance", instanceName);
        // Session id, object key and instance name must all match. The same object key stored by
        // two instances gives two rows, and each is found only with its own instance name. A null
        // argument matches nothing, because an equality test against NULL is never true in JPQL.
        return (PreviewSessionItem) super.executeQuerySingleResult(
                "select si from PreviewSessionItem si where si.previewSessionId = :id and si.previewSessionObjectKey = :key and si.instanceName = :instance",
                queryParams);
    }

    /**
     * Retrieve the <code>List</code> of sessionItems associated with a sessionId.
     * 
     * @param sessionId
     *            the serializable value representing the id of the PreviewSession instance which to retrieve items for.
     * @return the <code>List</code> of PreviewSessionItem instances matching the input sessionId.
     * @throws com.telmerex.broker.StorageException
     *             if the PreviewSessionItems cannot be retrieved.
     */

    @Override
    public List<PreviewSessionItem> findBySessionId(String sessionId) throws StorageException {
        LOG.debug("Retrieving PreviewSessionItems by sessionId: {}.", sessionId);

        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("id", sessionId);
        // Returns items of every instance in the session, not just this one. This differs from
        // removeItems, which filters by instance name.
        return super.executeQueryListResult("select si from PreviewSessionItem si where si.previewSessionId=:id", queryParams);
    }

    /**
     * Update the PreviewSessionItem object.
     * 
     * @param session
     *            the updated PreviewSessionItem object.
     * @return the resulting PreviewSessionItem.
     * @throws com.telmerex.broker.StorageException
     *             if the PreviewSessionItem cannot be updated.
     */

    @Override
    public PreviewSessionItem update(PreviewSessionItem session) throws StorageException {
        LOG.debug("Update PreviewSessionItem with: {}", session);

        // Despite its name, the parameter is a session item, not a PreviewSession.
        return (PreviewSessionItem) super.update(session);
    }

    /**
     * Removes a single session item. The target items are identified by a sessionId, sessionObjectKey and an
     * instanceName.
     * 
     * @param sessionId
     *            the serializable value representing the id of the PreviewSession.
     * @param sessionObjectKey
     *            the String representing a "preferred id" as supplied by the caller.
     * @param instanceName
     *            the String representation of the name of the single multithreaded JVM instance, which removes the cache
     *            contents of this node.
     * @throws com.telmerex.broker.StorageException
     *             if a PreviewSessionItem cannot be removed.
     */
    @Override
    public void remove(String sessionId, String sessionObjectKey, String instanceName) throws StorageException {
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("id", sessionId);
        queryParams.put("key", sessionObjectKey);
        queryParams.put("instance", instanceName);
        // The affected row count is dropped, so deleting a non-existent item is not reported here.
        super.executeQueryUpdate(
                "delete from PreviewSessionItem si where si.previewSessionId = :id and si.previewSessionObjectKey = :key and si.instanceName = :instance",
                queryParams);
    }

    /**
     * Removes a symmetric set of session items. The target items are identified by a sessionId and an instanceName, but
     * not the sessionObjectKey.
     * 
     * @param sessionId
     *            the serializable value representing the id of the PreviewSession.
     * @param instanceName
     *            the String representation of the single multithreaded JVM instance name which is causing the
     *            PreviewSessionItems to be removed, e.g. for cache cleanup of a single machine.
     * @return int representing the number of items removed.
     * @throws com.telmerex.broker.StorageException
     *             if a PreviewSessionItem cannot be removed.
     */
    @Override
    public int removeItems(String sessionId, String instanceName) throws StorageException {
        LOG.debug("Removing all items from the session with sessionId: {} and owned by the instance: {}", sessionId,
                instanceName);

        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("id", sessionId);
        queryParams.put("instance", instanceName);
        // Returns the bulk delete's row count, which is 0 when this instance owns no items in the
        // session. Items that other instances stored under the same session id are left in place.
        return super.executeQueryUpdate(
                "delete from PreviewSessionItem si where si.previewSessionId = :id and si.instanceName = :instance",
                queryParams);
    }

    /**
     * Return the count of PreviewSessionItem instances associated with the input sessionId.
     * 
     * @param sessionId
     *            the serializable value representing the id of the PreviewSession.
     * @return long integer representing the number of items in the PreviewSession identified with a sessionId.
     */

    @Override
    public long getNoOfItemsForSessionId(String sessionId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("id", sessionId);
        // A JPQL count comes back as a Long, which is unboxed here. It always yields one row, so a
        // session without items gives 0. Items of all instances are counted.
        return (Long) super.executeQuerySingleResult("select count(*) from PreviewSessionItem si where si.previewSessionId = :id", queryParams);
    }
}
