package com.telmerex.storage.session;

import com.telmerex.configuration.Configurable;
import com.telmerex.storage.model.session.PreviewSession;
import com.telmerex.storage.model.session.PreviewSessionItem;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.event.EventNotifier;
import com.telmerex.storage.persistence.session.event.PreviewSessionEvent;
import com.telmerex.storage.persistence.session.event.PreviewSessionEventListener;

import java.util.List;

/**
 * The entry point in the storage API for session recognition and handling.
 */
public interface SessionManager extends Configurable, EventNotifier<PreviewSessionEventListener, PreviewSessionEvent> {
    /**
     * Creates a new session and returns the encrypted token identifying the session. If we cannot
     * properly create the token we will throw a session handling exception. This token can be stored in the client for
     * further identification of the preview session.
     *
     * @return The encrypted token that can be used to identify the current preview session.
     * @throws SessionHandlingException In case of encoding problems creating the token.
     */
    String createNewSession() throws SessionHandlingException;

    /**
     * Handles the incoming token (used to identify a session).
     * Throws a session handling exception in case the token cannot be decrypted.
     * <p/>
     * If we have a valid session, we register it on the current execution thread, and keep it available for further
     * use.
     * <p/>
     * If we do not have a valid session, returns null. A valid session has an expiration date in the future,
     * and the session was not removed for any other reason.
     *
     * @param token The encrypted session identification token that was given to the client to identify the
     *              current session.
     * @return The corresponding (valid) session, or null if no such is available.
     * @throws SessionHandlingException In case of exceptional decoding errors deciphering the token.
     */
    PreviewSession handleIncomingToken(String token) throws SessionHandlingException;

    /**
     * Returns the current session on this execution thread (as identified by previous calls to {@link
     * #handleIncomingToken(String)}.
     *
     * @return The current session, or null if no such is available.
     */
    PreviewSession getCurrentSession();

    /**
     * Extends the session expiration date.
     *
     * @param session The session to extend/postpone the lifetime of.
     * @throws SessionHandlingException In case of exceptional session handling problems, such as storage related
     *                                  problems.
     */
    void extendSession(PreviewSession session) throws SessionHandlingException;

    /**
     * Performs a scan through the actual session objects, removing the expired sessions from the storage.
     * <p/>
     * Further the method will calculate when the next session will be expired and needs to be cleaned and return the
     * appropriate amount of ms that need to pass until then. The method will return -1L in case no more sessions will
     * ever expire, as we have an empty storage.
     *
     * @return The ms remaining until the next item in the storage expires, or -1L if no such item can be found!
     * @throws SessionHandlingException In case of storage problems.
     */
    long performCleanup() throws SessionHandlingException;

    /**
     * Creates a new association between a session id and an actual publication id.
     *
     * @param session            The session for which we want to create this association.
     * @param realPublicationId  The real publication id for which we want to reserve a new session-specific id.
     * @return A new, unique session-specific id associated with the session and publication combination.
     */
    int reserveUniqueSessionPublicationId(PreviewSession session, int realPublicationId);

    /**
     * Returns the real publication id associated to a session. Returns null if no such association exists in the db.
     *
     * @param session The session for which we want to retrieve a session-specific real publication id.
     * @param sessionPublicationId The id of the publication created uniquely on the session
     * @return The real publication id associated with this session and session-specific publication id.
     */
    Integer getRealPublicationId(PreviewSession session, int sessionPublicationId);

    /**
     * Returns the list of session-specific publication ids associated to a session.
     *
     * @param session The session for which we want to retrieve a session-specific real publication id.
     * @return A list of session-specific publication ids for this session.
     */
    List<Integer> getSessionPublicationIds(PreviewSession session);

    /**
     * @param session The session to search for the data.
     * @param itemKey The key for an item within the session for which we need to return data (by the preview session
     *                session).
     * @return The {@link PreviewSessionItem} for the session.
     * @throws SessionHandlingException Generic error in storage.
     */
    PreviewSessionItem getSessionItem(PreviewSession session, String itemKey) throws SessionHandlingException;

    /**
     * Will try to update the incoming session item with the data for the preview session.
     *
     * @param sessionItem The session item to be updated.
     * @param session     The session to update.
     */
    void updateItemForPath(PreviewSessionItem sessionItem, PreviewSession session) throws SessionHandlingException;

    /**
     * Will try to update the incoming session item with the state data for the preview session.
     *
     * @param sessionItem The session item to be updated.
     * @param session     The session to update.
     */
    void updateItemForState(PreviewSessionItem sessionItem, PreviewSession session) throws SessionHandlingException;

    /**
     * Shuts down this session manager (stops the cleaner, for example).
     */
    void shutDown();
}
