package com.telmerex.storage.dao.session;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.model.session.PreviewSession;

import java.util.Date;
import java.util.List;

/**
 * Data access object for handling the storage and retrieval of preview session-related objects.
 * 
 */
public interface PreviewSessionDAO extends BaseDAO {

    /**
     * Store the provided PreviewSession object.
     * 
     * @param session
     *            the PreviewSession object to persist.
     * @return the persisted PreviewSession.
     * @throws com.telmerex.broker.StorageException
     *             if an exception occurs during saving
     */
    PreviewSession store(PreviewSession session) throws StorageException;

    /**
     * Retrieve the PreviewSession identified by the specified sessionId.
     * 
     * @param sessionId
     *            the serializable value representing the id of the PreviewSession object to deserialize.
     * @return the corresponding PreviewSession.
     * @throws com.telmerex.broker.StorageException
     *             if the PreviewSession cannot be retrieved or if the deserialized object is not a
     *             PreviewSession.
     */
    PreviewSession findByPrimaryKey(String sessionId) throws StorageException;

    /**
     * Update the PreviewSession object.
     * 
     * @param session
     *            the updated PreviewSession object.
     * @return the resulting PreviewSession.
     * @throws com.telmerex.broker.StorageException
     *             during update.
     */
    PreviewSession update(PreviewSession session) throws StorageException;

    /**
     * Removes the PreviewSession identified by the specified sessionId.
     * 
     * @param sessionId
     *            the serializable value representing the String.
     * @throws com.telmerex.broker.StorageException
     *             if the PreviewSession cannot be removed.
     */
    void remove(String sessionId) throws StorageException;

    /**
     * Get the session whose expiration date is the first one after the specified reference date.
     * 
     * @param referenceDate
     *            the date after which the session must expire.
     * @return the PreviewSession expiring soonest after the reference date, or <code>null</code> if there is none.
     */
    PreviewSession getSessionWithClosestExpirationDate(Date referenceDate);

    /**
     * Get the list of expired Sessions
     * 
     * @return <code>List</code> of expired PreviewSession objects.
     */
    List<PreviewSession> getExpiredSessions() throws StorageException;

}
