package com.telmerex.storage.dao.session;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.model.session.PreviewSessionItem;

import java.util.List;

/**
 * Data access object for handling the storage and retrieval of preview session-item-related objects.
 * 
 */
public interface PreviewSessionItemDAO extends BaseDAO {

    /**
     * Interface constants are implicitly public, static and final, so every implementation and
     * caller compares against this exact text. Changing it changes the meaning of any value
     * already written with it.
     */
    String NO_PATH_SET = "NONE";

    /**
     * Store the PreviewSessionItem object representation of an object for a preview session, where
     * PreviewSession has a unique session id, and each PreviewSessionItem instance has a sessionObjectKey.
     * 
     * @param sessionItem
     *            the PreviewSessionItem object to persist.
     * @return the persisted PreviewSessionItem.
     * @throws com.telmerex.broker.StorageException
     */
    PreviewSessionItem store(PreviewSessionItem sessionItem) throws StorageException;

    /**
     * Retrieve the PreviewSessionItem identified by the specified sessionId.
     * 
     * @param sessionId
     *            the serializable value representing the PreviewSession id, which has a PreviewSessionItems
     *            list as a Transient field that is loaded at retrieval.
     * @param sessionObjectKey
     *            the String representation of a "prefered" identification for the session item, e.g. the page
     *            id, supplied by the calling code.
     * @param instanceName
     *            the String representation of the name of the single, multi-threaded JVM instance.
     * @return the retrieved single PreviewSessionItem instance, or <code>null</code> if a single result was
     *         not possible to be returned.
     * @throws com.telmerex.broker.StorageException
     *             if the PreviewSessionItem cannot be retrieved.
     */
    PreviewSessionItem findByPrimaryKey(String sessionId, String sessionObjectKey, String instanceName)
            throws StorageException;

    /**
     * Retrieve the <code>List</code> of sessionItems associated with a sessionId.
     * 
     * @param sessionId
     *            the serializable value representing the id of the PreviewSession instance which to retrieve
     *            items for.
     * @return the <code>List</code> of PreviewSessionItem instances matching the input sessionId.
     * @throws com.telmerex.broker.StorageException
     *             if the PreviewSessionItems cannot be retrieved.
     */
    List<PreviewSessionItem> findBySessionId(String sessionId) throws StorageException;

    /**
     * Update the PreviewSessionItem object.
     * 
     * @param sessionItem
     *            the updated PreviewSessionItem object.
     * @return the resulting PreviewSessionItem.
     * @throws com.telmerex.broker.StorageException
     *             if the PreviewSessionItem cannot be updated.
     */
    PreviewSessionItem update(PreviewSessionItem sessionItem) throws StorageException;

    /**
     * Removes a single session item. The target items are identified by a sessionId, sessionObjectKey and an
     * instanceName.
     * 
     * @param sessionId
     *            the serializable value representing the id of the PreviewSession.
     * @param sessionObjectKey
     *            the String representing a "preferred id" as supplied by the caller.
     * @param instanceName
     *            the String representation of the name of the single multithreaded JVM instance, which
     *            removes the cache contents of this node.
     * @throws com.telmerex.broker.StorageException
     *             if a PreviewSessionItem cannot be removed.
     */
    void remove(String sessionId, String sessionObjectKey, String instanceName) throws StorageException;

    /**
     * Removes a symmetric set of session items. The target items are identified by a sessionId and an
     * instanceName, but not the sessionObjectKey.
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
    int removeItems(String sessionId, String instanceName) throws StorageException;

    /**
     * Return the count of PreviewSessionItem instances associated with the input sessionId.
     * 
     * @param sessionId
     *            the serializable value representing the id of the PreviewSession.
     * @return long integer representing the number of items in the PreviewSession identified with a sessionId.
     */
    long getNoOfItemsForSessionId(String sessionId) throws StorageException;

}
