package com.telmerex.storage.session;

import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.session.model.PreviewSession;
import com.telmerex.storage.session.model.PreviewSessionItem;

import java.util.Date;
import java.util.List;

/**
 * Interface specifying the logic that is in charge of persisting the state and the session data of the preview services. This includes
 * persisting the session objects, session publication ids and session items.
 */
public interface SessionService {

    /**
     * Gets the session for the given session id.
     * 
     * @param sessionId session id
     * @return preview session
     * @throws SessionHandlingException in case of persistence errors.
     */
    PreviewSession getSession(String sessionId) throws SessionHandlingException;

    /**
     * Creates a new session or updates an existing one and stores it.
     * 
     * @param session session object to be persisted
     * @throws SessionHandlingException in case of persistence errors.
     */
    void persistSession(PreviewSession session) throws SessionHandlingException;

    /**
     * If the given session exists, remove the session and all associated state.
     * 
     * @param session the session
     * @param machineName machine name used to store sessions on FS
     * @return true if the session was found and removed, false otherwise.
     * @throws SessionHandlingException in case of persistence errors
     */
    boolean removeSession(PreviewSession session, String machineName) throws SessionHandlingException;

    /**
     * Get all sessions that have expired according to their expiration timestamp.
     * 
     * @return expired session collection
     * @throws SessionHandlingException in case of persistence errors.
     */
    List<PreviewSession> getExpiredSessions() throws SessionHandlingException;

    /**
     * Generates a new (target) publication id used to return a preview object that is independent from the other session that may exist on
     * different machines.
     * 
     * @param session the current session
     * @param realPublicationId the publication id.
     * @return new session-specific publication id.
     */
    Integer reserveNewSessionPublicationId(PreviewSession session, Integer realPublicationId);

    /**
     * Gets the real (target) publication id for a session object.
     * 
     * @param session the current session
     * @param sessionPublicationId session-specific publication id
     * @return the real (target) publication id associated with the session.
     */
    Integer getRealPublicationId(PreviewSession session, int sessionPublicationId);

    /**
     * Gets all session-specific publication ids associated with that session.
     * 
     * @param session the session
     * @return the list of all session-specific publication ids
     */
    List<Integer> getSessionPublicationIds(PreviewSession session);

    /**
     * Gets all session items associated with that session.
     * 
     * @param previewSession the current session
     * @param machineName machine name used to store sessions on FS
     * @return the list of all session items
     */
    List<PreviewSessionItem> getSessionItems(PreviewSession previewSession, String machineName);

    /**
     * Get session item for given session and item key.
     * 
     * @param session current session
     * @param itemKey item key
     * @param machineName machine name used to store sessions on FS
     * @return the session item
     * @throws SessionHandlingException in case of persistence errors
     */
    PreviewSessionItem getSessionItem(PreviewSession session, String itemKey, String machineName) throws SessionHandlingException;

    /**
     * Finds the next time a session should expire.
     * 
     * @return the next expiration date found, or null if there is none.
     * @throws SessionHandlingException in case of persistence errors.
     */
    Date getNextExpirationDate() throws SessionHandlingException;

    /**
     * Save/update the given item with the state unchanged.
     * 
     * @param sessionItem the session item
     * @param session the corresponding session
     * @throws SessionHandlingException in case of persistence errors
     */
    void updateItemForPath(PreviewSessionItem sessionItem, PreviewSession session) throws SessionHandlingException;

    /**
     * Save/update the given session item. Keep raw item data
     *
     * @param sessionItem the session item to update
     * @param session the corresponding session
     * @throws SessionHandlingException in case of persistence errors
     */
    void updateItemForState(PreviewSessionItem sessionItem, PreviewSession session) throws SessionHandlingException;
}
