package com.telmerex.storage.session;

import com.telmerex.storage.model.session.PreviewSession;
import com.telmerex.storage.model.session.PreviewSessionItem;
import com.telmerex.storage.persistence.session.SessionHandlingException;

import java.util.Date;
import java.util.List;

/**
 * A service API to be exposed by the storage implementation, in which the session handling code would be defined.
 */
public interface SessionService {
    /**
     * Returns the session for the incoming id.
     *
     * @param sessionId The session id to identify the session by.
     * @return The session corresponding with the incoming id, or null if no such is available.
     * @throws SessionHandlingException In case of session handling problems such as storage related problems.
     */
    PreviewSession getSession(String sessionId) throws SessionHandlingException;

    /**
     * Saves or updates in the session persistence layer incoming session.
     *
     * @param session The session to persist (save or update).
     * @throws SessionHandlingException In case of session handling problems such as storage related problems.
     */
    void persistSession(PreviewSession session) throws SessionHandlingException;

    /**
     * Removes the incoming session.
     *
     * @param session The session to be removed.
     * @param machineName The name of the local machine this service instance runs on.
     * @return True if a session was removed, false otherwise.
     * @throws SessionHandlingException In case of session handling problems such as storage related problems.
     */
    boolean removeSession(PreviewSession session, String machineName) throws SessionHandlingException;

    /**
     * Returns expired sessions.
     *
     * @return The list of sessions that were identified as expired.
     * @throws SessionHandlingException In case of session handling problems such as storage related problems.
     */
    List<PreviewSession> getExpiredSessions() throws SessionHandlingException;

    /**
     * Returns the session-specific id for the publication ID equivalent of the real one of the storage.
     *
     * @param session The session for which we want to reserve a unique id (unique relative only to it).
     * @param realPublicationId The real publication id for which we want to reserve a new session-specific id.
     * @return The session-specific id for this session and real publication id.
     */
    Integer reserveNewSessionPublicationId(PreviewSession session, Integer realPublicationId);

    /**
     * Loads the real publication id associated with the session specific id.
     *
     * @param session              The session for which we load the real publication id.
     * @param sessionPublicationId The session and publication-specific publication id.
     * @return The real publication id.
     */
    Integer getRealPublicationId(PreviewSession session, int sessionPublicationId);

    /**
     * Returns the list of session-specific publication ids associated with a session.
     *
     * @param session The session for which we want to return associated publication ids.
     * @return The list of session-specific publication ids.
     */
    List<Integer> getSessionPublicationIds(PreviewSession session);

    /**
     * Returns the items for the incoming session.
     *
     * @param session The session for which we want to retrieve the list of accompanying items.
     * @param machineName The name of the local machine we are running on.
     * @return The list of items associated with the incoming session.
     */
    List<PreviewSessionItem> getSessionItems(PreviewSession session, String machineName);

    /**
     * @param session The session to search for the data.
     * @param key     The key for an item within the session for which we need to return data (by the preview session
     *                session).
     * @param machineName The name of the local machine we run on.
     * @return The {@link PreviewSessionItem} for the session.
     * @throws SessionHandlingException Generic error in storage.
     */
    PreviewSessionItem getSessionItem(PreviewSession session, String key, String machineName) throws SessionHandlingException;

    /**
     * Returns the next date at which a session will expire.
     *
     * @return The next date at which a session will expire or null if no such is active.
     */
    Date getNextExpirationDate() throws SessionHandlingException;

    /**
     * Will try to update the incoming session item with the data for the preview session.
     *
     * @param sessionItem The session item to be updated.
     * @param session     The session to update.
     */
    void updateItemForPath(PreviewSessionItem sessionItem, PreviewSession session) throws SessionHandlingException;

    /**
     * Will try to update the incoming session item with the state for the preview session.
     *
     * @param sessionItem The session item to be updated.
     * @param session     The session to update.
     */
    void updateItemForState(PreviewSessionItem sessionItem, PreviewSession session) throws SessionHandlingException;
}
