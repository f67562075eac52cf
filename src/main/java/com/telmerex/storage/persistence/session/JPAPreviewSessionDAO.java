package com.telmerex.storage.persistence.session;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.session.PreviewSessionDAO;
import com.telmerex.storage.model.session.PreviewSession;
import com.telmerex.storage.persistence.JPABaseDAO;

import java.util.Date;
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
 * JPA implementation of the <code>PreviewSessionDAO</code> interface. Provides functionality for persisting / retrieving PreviewSession object
 * instances.
 * 
 */
@Component("JPAPreviewSessionDAO")
@Scope("prototype")
public class JPAPreviewSessionDAO extends JPABaseDAO implements PreviewSessionDAO {

    private static final Logger LOG = LoggerFactory.getLogger(JPAPreviewSessionDAO.class);

    /**
     * Both constructors only pass their arguments to the base class. Prototype scope gives each
     * lookup a fresh instance bound to its own storage id and name.
     */
    public JPAPreviewSessionDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, entityManagerFactory, storageName);
    }

    /**
     * This variant also hands a given EntityManager to the base class.
     */
    public JPAPreviewSessionDAO(String storageId, EntityManagerFactory EntityManagerFactory, EntityManager EntityManager, String storageName) {
        super(storageId, EntityManagerFactory, EntityManager, storageName);
    }

    /**
     * Store the provided PreviewSession object.
     * 
     * @param session
     *            the PreviewSession object to persist.
     * @return the persisted PreviewSession.
     * @throws com.telmerex.broker.StorageException
     *             if an exception occurs during saving
     */
    @Override
    public PreviewSession store(PreviewSession session) throws StorageException {
        LOG.debug("Storing PreviewSession: {}", session);
        return (PreviewSession) super.create(session);
    }

    /**
     * Retrieve the PreviewSession identified by the specified sessionId.
     * 
     * @param sessionId
     *            the serializable value representing the id of the PreviewSession object to deserialize.
     * @return the corresponding PreviewSession.
     * @throws com.telmerex.broker.StorageException
     *             if the PreviewSession cannot be retrieved or if the deserialized object is not a PreviewSession.
     */
    @Override
    public PreviewSession findByPrimaryKey(String sessionId) throws StorageException {
        LOG.debug("Retrieving PreviewSession by sessionId: {}", sessionId);

        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("id", sessionId);
        // The id is the entity's @Id, so at most one row can match. The map key "id" must match
        // the :id placeholder in the query.
        return (PreviewSession) super.executeQuerySingleResult("select s from PreviewSession s where s.previewSessionId = :id", queryParams);
    }

    /**
     * Update the PreviewSession object.
     * 
     * @param session
     *            the updated PreviewSession object.
     * @return the resulting PreviewSession.
     * @throws com.telmerex.broker.StorageException
     *             during update.
     */
    @Override
    public PreviewSession update(PreviewSession session) throws StorageException {
        LOG.debug("Updating PreviewSession: {}", session);
        return (PreviewSession) super.update(session);
    }

    /**
     * Removes the PreviewSession identified by the specified sessionId.
     * 
     * @param sessionId
     *            the serializable value representing the String.
     * @throws com.telmerex.broker.StorageException
     *             if the PreviewSession cannot be removed.
     */
    @Override
    public void remove(String sessionId) throws StorageException {
        // This is a bulk JPQL delete, so it skips entity lifecycle handling and any cascade. The
        // session's items are stored as separate PreviewSessionItem rows, and they stay until
        // removed through that DAO.
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("id", sessionId);
        super.executeQueryUpdate("delete from PreviewSession s where s.previewSessionId = :id", queryParams);
    }

    /**
     * Get the list of expired Sessions
     * 
     * @return <code>List</code> of expired PreviewSession objects.
     */
    @Override
    public List<PreviewSession> getExpiredSessions() throws StorageException {
        LOG.trace("Retrieving all expired sessions.");

        Map<String, Object> queryParams = new HashMap<>();
        // "Now" comes from this JVM's clock at call time. Using <= means a session expiring
        // exactly now counts as expired, while getSessionWithClosestExpirationDate uses a strict
        // >, so no session falls into both results for the same instant.
        queryParams.put("expirationDate", new Date());
        return super.executeQueryListResult("select s from PreviewSession s where s.expirationDate<=:expirationDate", queryParams);
    }

    @Override
    public PreviewSession getSessionWithClosestExpirationDate(Date referenceDate) {
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("ref_date", referenceDate);
        // Ascending order with a limit of 1 yields the soonest expiry after the reference. For
        // example, with expirations at 10:00, 10:05 and 10:10 and a reference of 10:05, the strict
        // > skips 10:05 and the 10:10 session is returned.
        List<PreviewSession> sessions = super.executeQueryListResult("select s from PreviewSession s where s.expirationDate > :ref_date order by s.expirationDate ASC", queryParams, 1);
        // No later-expiring session gives null, not an exception.
        return sessions.isEmpty() ? null : sessions.get(0);
    }

}
