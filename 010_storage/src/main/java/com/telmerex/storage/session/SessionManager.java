package com.telmerex.storage.session;

import com.telmerex.configuration.Configurable;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.event.EventNotifier;
import com.telmerex.storage.persistence.session.event.PreviewSessionEvent;
import com.telmerex.storage.persistence.session.event.PreviewSessionEventListener;
import com.telmerex.storage.session.model.PreviewSession;
import com.telmerex.storage.session.model.PreviewSessionItem;

import java.util.List;

/**
 * Manager for preview sessions. Takes care of managing session creation, session token encryption, session expiration, session persistence,
 * clearing expired sessions, etc.
 */
public interface SessionManager extends Configurable, EventNotifier<PreviewSessionEventListener, PreviewSessionEvent> {

    /**
     * Creates a new Session Id together with a new Token and persists the session.
     * 
     * @return The new Token associated to a newly created Session Id
     * @throws SessionHandlingException in case operation fails.
     */
    String createNewSession() throws SessionHandlingException;

    /**
     * Deals with a call occurring in the context of a session, linking the call to the session and validating the session has not expired.
     * 
     * @param token The Session Token, essentially an encrypted Session Id associated with the caller
     * @return The PreviewSession associated with the caller
     * @throws SessionHandlingException in case operation fails.
     */
    PreviewSession handleIncomingToken(String token) throws SessionHandlingException;

    /**
     * Gets the session currently running for the given request.
     * 
     * @return currently running session or null if no preview session is started.
     */
    PreviewSession getCurrentSession();

    /**
     * Extends the lifetime of the given session.
     * 
     * @param session session to extend.
     * @throws SessionHandlingException in case operation fails.
     */
    void extendSession(PreviewSession session) throws SessionHandlingException;

    /**
     * Performs the session manager cleanup operations, removing expired sessions.
     * 
     * @return milliseconds until the next time the expired sessions should be checked again.
     * @throws SessionHandlingException in case operation fails.
     */
    long performCleanup() throws SessionHandlingException;

    /**
     * Generates a new (target) publication id used to return a preview object that is independent from the other
     * session that may exist on different machines.
     * 
     * @param session the current session
     * @param realPublicationId the publication id.
     * @return new session-specific publication id.
     */
    int reserveUniqueSessionPublicationId(PreviewSession session, int realPublicationId);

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
     * Gets a session item for the given session and based on its key.
     * 
     * @param session the session
     * @param itemKey item key
     * @return null if the item was not processed in this session or the session item if it was already processed for the given session. The item may
     *         or may not contain raw data.
     * @throws SessionHandlingException in case operation fails.
     */
    PreviewSessionItem getSessionItem(PreviewSession session, String itemKey) throws SessionHandlingException;

    /**
     * Saves (or updates, if it is modified) the given session item, storing its file path.
     * 
     * @param sessionItem the session item
     * @param session the corresponding session
     * @throws SessionHandlingException in case of persistence errors
     */
    void updateItemForPath(PreviewSessionItem sessionItem, PreviewSession session) throws SessionHandlingException;

    /**
     * Saves (or updates, if it is modified) the given session item, keeping the session item raw data.
     * 
     * @param sessionItem the session item
     * @param session the corresponding session
     * @throws SessionHandlingException in case of persistence errors
     */
    void updateItemForState(PreviewSessionItem sessionItem, PreviewSession session) throws SessionHandlingException;

    /**
     * Shuts down the session manager: stops background threads, etc.
     */
    void shutDown();
}
