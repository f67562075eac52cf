package com.telmerex.storage.session;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.web.WebContext;
import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.storage.model.session.PreviewSession;
import com.telmerex.storage.model.session.PreviewSessionItem;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.SessionWrapperFactory;
import com.telmerex.storage.persistence.session.SessionsCleanerMonitor;
import com.telmerex.storage.persistence.session.event.PreviewSessionEvent;
import com.telmerex.storage.persistence.session.event.PreviewSessionEventListener;

import java.io.File;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the session handling and control API.
 * <p/>
 * Generates a new preview session id, registers the new {@link PreviewSession} for the current thread and
 * persists it in the storage (the session is identified by the preview session id).
 * <p/>
 * Updates the session's expiration date and stores the session data back into the storage.
 * <p/>
 * When the storage service asks for the current session, it will find it on the current thread!
 * <p/>
 * Starts a background thread that will remove the expired sessions at regular intervals, and also clean the local data dir.
 * <p/>
 * Session id handling, the user request
 * token that will be passed back and forth, is
 * encrypted.
 */
public class SessionManagerImpl implements SessionManager {
    private static final Logger LOG = LoggerFactory.getLogger(SessionManagerImpl.class);
    private int sessionTimeout;
    private String machineName;
    private final SessionsCleanerMonitor cleanupThread;
    private final List<PreviewSessionEventListener> eventListeners = new ArrayList<>();
    private static final int DEFAULT_TIMEOUT = 60000;
    private static final int MINIMUM_TIMEOUT = 1000;
    private static final String DEFAULT_MACHINE_NAME = "localhost";
    private static final String TIMEOUT_CONFIG = "Timeout";
    private static final String MACHINE_NAME = "MachineName";
    /**
     * The Claim Type URI used to put in and get from the claim store the preview session of the current thread.
     * When the incoming session token ({@link #handleIncomingToken(String)}) is identified as valid, it puts
     * the session object associated with the active preview session id into the claim store.
     */
    public static final URI PREVIEW_SESSION_ID_CLAIM = URI.create("taf:session:preview:preview_session");


    /**
     * Constructor creating a new session manager instance.
     */
    public SessionManagerImpl() {
        super();
        // The timeout must be set before the monitor is built, because the monitor takes its value
        // here. configure later passes any new timeout on through setTimeout.
        this.sessionTimeout = DEFAULT_TIMEOUT;
        this.cleanupThread = new SessionsCleanerMonitor(this.sessionTimeout);
        this.cleanupThread.start();
    }

    /**
     * Creates a new session, storing it in the active session for this request, and returns the corresponding
     * encrypted token.
     *
     * @return The token corresponding with this new session.
     * @throws SessionHandlingException In case of session work issues or if the token could not be encrypted.
     */
    @Override
    public String createNewSession() throws SessionHandlingException {
        LOG.debug("Creating new preview session.");
        String sessionId = SessionUtils.buildNewSessionId();

        try {
            // The token is encrypted before the session is started. If encryption fails, no
            // session is registered, persisted or announced to listeners.
            String sessionToken = SessionUtils.encrypt(sessionId);
            // This throws SessionHandlingException when there is no claim store on the current
            // thread. In that case the token is never returned.
            startNewSession(sessionId);
            return sessionToken;
        } catch (GeneralSecurityException gse) {
            LOG.error("Security exception while trying to create new session token.", gse);
            throw new SessionHandlingException("Security exception while trying to create new session token.", gse);
        }
    }

    /**
     * Handles the incoming token (used to identify a session).
     * Throws a session handling exception in case the token
     * cannot be decrypted.
     * <p/>
     * If we do not have a valid session, returns null. A valid session has an expiration date in the future,
     * and the session was not removed for any other reason.
     *
     * @param token The encrypted session identification token that was given to the client to identify the
     *              current session.
     * @return The corresponding (valid) session, or null if no such is available.
     * @throws SessionHandlingException In case of exceptional decoding errors deciphering the token.
     */
    @Override
    public PreviewSession handleIncomingToken(String token) throws SessionHandlingException {
        try {
            // A token that cannot be decrypted ends up as a SessionHandlingException. An unknown
            // or expired session instead ends up as null.
            String sessionId = SessionUtils.decrypt(token);
            PreviewSession ps = SessionServiceFactory.getSessionService()
                    .getSession(sessionId);
            if (ps != null) {
                if (isSessionValid(ps)) {
                    LOG.debug("Identified call for valid session {}.", sessionId);
                    registerActiveSession(ps);
                    return ps;
                } else {
                    LOG.debug("Valid token but invalid session! The session is expired!");
                }
            } else {
                LOG.debug("Valid token but invalid session! Probably the session was expired and cleaned!");
                return null;
            }
        } catch (GeneralSecurityException gse) {
            LOG.debug("Invalid token!!! Security exception while trying to check session token: " + gse.getMessage());
            throw new SessionHandlingException("Invalid token!!! Security exception while trying to check session token: "
                    + gse.getMessage(), gse);
        }

        // Reached only when a stored session was found but has already expired.
        return null;
    }

    /**
     * Returns the current session on this execution thread (as identified by previous calls to {@link
     * #handleIncomingToken(String)}.
     *
     * @return The current session, or null if no such is available.
     */
    @Override
    public PreviewSession getCurrentSession() {
        PreviewSession session;

        ClaimStore currentClaimStore = WebContext.getCurrentClaimStore();
        if (currentClaimStore != null) {
            Object sessionObject = currentClaimStore.get(PREVIEW_SESSION_ID_CLAIM);
            if (sessionObject != null) {
                LOG.debug("Retrieved the session on the current execution thread: {}.", sessionObject);
                // The cast holds because registerActiveSession is the only place here that puts a
                // value under this claim, and it always puts a PreviewSession.
                session = (PreviewSession) sessionObject;
            } else {
                LOG.debug("No session opened for the current execution thread.");
                session = null;
            }
        } else {
            LOG.debug("No claim store!!! Ambient framework is probably not enabled!");
            session = null;
        }

        return session;
    }

    /**
     * Extends the session expiration date.
     *
     * @param session The session to extend/postpone the lifetime of.
     * @throws SessionHandlingException In case of exceptional session handling problems, such as storage related
     *                                  problems.
     */
    @Override
    public void extendSession(PreviewSession session) throws SessionHandlingException {
        if (session != null) {
            // Expiration counts from now, not from the old date. For example, a 60000 ms timeout
            // at now = 1000000 gives 1060000.
            Date expirationDate = new Date(System.currentTimeMillis() + this.sessionTimeout);
            LOG.debug("Activity on session: {}, extending session lifetime until: {}.", session.getPreviewSessionId(), expirationDate);
            session.setExpirationDate(expirationDate);
            // The new date is written back so that later lookups through getSession see it, not
            // only this in-memory object.
            SessionServiceFactory.getSessionService().persistSession(session);
        } else {
            LOG.debug("Given session to extend was null!");
        }
    }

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
    @Override
    public long performCleanup() throws SessionHandlingException {
        LOG.trace("Performing cleanup of old sessions.");

        List<PreviewSession> expiredSessions = SessionServiceFactory.getSessionService().getExpiredSessions();

        // An exception from one expireSession call stops the loop. Any remaining expired sessions
        // are not handled in this call.
        for (PreviewSession expiredSession: expiredSessions) {
            expireSession(expiredSession);
        }

        // Computed after the removals, so the sessions just expired are not counted. The result
        // can be zero or negative if another session passed its date in the meantime.
        return calculateNextExpirationTimeOut();
    }

    /**
     * Creates a new association between a session id and an actual publication id.
     *
     * @param session           The session for which we want to create this association.
     * @param realPublicationId The real publication id for which we want to reserve a new session-specific id.
     * @return A new, unique session-specific id associated with the session and publication combination.
     */
    @Override
    public int reserveUniqueSessionPublicationId(PreviewSession session, int realPublicationId) {
        return SessionServiceFactory.getSessionService().reserveNewSessionPublicationId(session, realPublicationId);
    }

    /**
     * Returns the real publication id associated to a session. Returns null if no such association exists in the db.
     *
     * @param session              The session for which we want to retrieve a session-specific real publication id.
     * @param sessionPublicationId The id of the publication created uniquely on the session
     * @return The real publication id associated with this session and session-specific publication id.
     */
    @Override
    public Integer getRealPublicationId(PreviewSession session, int sessionPublicationId) {
        return SessionServiceFactory.getSessionService().getRealPublicationId(session, sessionPublicationId);
    }

    /**
     * Returns the list of session-specific publication ids associated to a session.
     *
     * @param session The session for which we want to retrieve a session-specific real publication id.
     * @return A list of session-specific publication ids for this session.
     */
    @Override
    public List<Integer> getSessionPublicationIds(PreviewSession session) {
        return SessionServiceFactory.getSessionService().getSessionPublicationIds(session);
    }

    /**
     * Applies the configuration to the implementation. The configuration contains the session timeout (in ms)
     * and the machine name.
     *
     * @param configuration The configuration for this instance.
     * @throws ConfigurationException In case the timeout is specified erroneously (not a number or < 1000 ms).
     */
    @Override
    public void configure(Configuration configuration) throws ConfigurationException {
        // With a null configuration nothing changes. Until configure runs with a non-null
        // configuration, machineName stays null and is passed on as null to the session service.
        if (configuration != null) {

            if (configuration.hasChild(TIMEOUT_CONFIG)) {
                Configuration timeoutConfig = configuration.getChild(TIMEOUT_CONFIG);
                if (timeoutConfig != null) {
                    String timeoutString = timeoutConfig.getContent();

                    try {
                        // Missing content also ends up here as a NumberFormatException. Both
                        // fields are assigned only after validation, so a rejected value keeps the
                        // previous timeout on the manager and on the cleaner.
                        int timeout = Integer.parseInt(timeoutString);
                        if (timeout < MINIMUM_TIMEOUT) {
                            LOG.error("Invalid configuration for the session timeout: timeout needs to be >= "
                                            + MINIMUM_TIMEOUT + " but was " + timeout + ".");
                            throw new ConfigurationException("Invalid configuration for the session timeout: timeout " +
                                    "needs to be >= " + MINIMUM_TIMEOUT + " but was " + timeout + ".");
                        }

                        this.sessionTimeout = timeout;
                        LOG.debug("Setting session timeout to {} milliseconds.", this.sessionTimeout);
                        // The cleaner gets the same timeout as the sessions, so the two stay in
                        // step.
                        this.cleanupThread.setTimeout(this.sessionTimeout);
                    } catch (NumberFormatException e) {
                        LOG.error("Invalid configuration for the session timeout: " + e.getMessage(), e);
                        throw new ConfigurationException("Invalid configuration for the session timeout: "
                                + e.getMessage(), e);
                    }
                }
            }

            // read the machine name
            this.machineName = DEFAULT_MACHINE_NAME;
            // Reset to the default on every configure call, even when no MachineName child exists.
            if (configuration.hasChild(MACHINE_NAME)) {
                Configuration machineNameConfig = configuration.getChild(MACHINE_NAME);
                if (machineNameConfig != null) {
                    this.machineName = machineNameConfig.getContent();
                }
            }
        }

    }

    /**
     * @param session The session to search for the data.
     * @param itemKey The key for an item within the session for which we need to return data (by the preview session
     *                session).
     * @return The {@link PreviewSessionItem} for the session.
     * @throws SessionHandlingException Generic error in storage.
     */
    @Override
    public PreviewSessionItem getSessionItem(PreviewSession session, String itemKey) throws SessionHandlingException {
        return SessionServiceFactory.getSessionService().getSessionItem(session, itemKey, this.machineName);
    }

    /**
     * Will try to update the incoming session item with the data for the preview session.
     *
     * @param sessionItem The session item to be updated.
     * @param session     The session to update.
     */
    @Override
    public void updateItemForPath(PreviewSessionItem sessionItem, PreviewSession session) throws SessionHandlingException {
        SessionServiceFactory.getSessionService().updateItemForPath(sessionItem, session);
    }

    /**
     * Will try to update the incoming session item with the state data for the preview session.
     *
     * @param sessionItem The session item to be updated.
     * @param session     The session to update.
     */
    @Override
    public void updateItemForState(PreviewSessionItem sessionItem, PreviewSession session) throws SessionHandlingException {
        SessionServiceFactory.getSessionService().updateItemForState(sessionItem, session);
    }

    /**
     * Shuts down this session manager (stops the cleaner, for example).
     */
    @Override
    public void shutDown() {
        this.cleanupThread.stop();
    }

    /**
     * Notifies the event listeners of a session event.
     *
     * @param sessionEvent The event that occurred.
     */
    @Override
    public void notifyListeners(PreviewSessionEvent sessionEvent) {
        // Iterating over a copy lets a listener add or remove listeners while being notified,
        // without a ConcurrentModificationException.
        List<PreviewSessionEventListener> detachedListeners = new ArrayList<>(this.eventListeners);
        for (PreviewSessionEventListener eventListener: detachedListeners) {
            eventListener.sessionEventOccurred(sessionEvent);
        }
    }

    /**
     * Adds on session event listener.
     *
     * @param sessionEventListener The session event listener.
     */
    @Override
    public void addEventListener(PreviewSessionEventListener sessionEventListener) {
        this.eventListeners.add(sessionEventListener);
    }

    /**
     * Removes one session event listener.
     *
     * @param sessionEventListener The session event listener.
     */
    @Override
    public void removeEventListener(PreviewSessionEventListener sessionEventListener) {
        this.eventListeners.remove(sessionEventListener);
    }

    /**
     * Called when we identified a new session, registers it, ensures persistence and sends all notifications to
     * the listeners.
     *
     * @param sessionId The id of the new session to start.
     * @throws SessionHandlingException In case of problems with the session timing handling.
     */
    private PreviewSession startNewSession(String sessionId) throws SessionHandlingException {
        LOG.debug("Starting preview session: {}.", sessionId);
        PreviewSession newlyCreatedSession = new PreviewSession();
        newlyCreatedSession.setPreviewSessionId(sessionId);
        // Same rule as extendSession: the expiration is now plus the configured timeout.
        Date expirationDate = new Date(System.currentTimeMillis() + sessionTimeout);
        newlyCreatedSession.setExpirationDate(expirationDate);
        // Registering comes first, so a missing claim store fails before anything is persisted or
        // announced.
        registerActiveSession(newlyCreatedSession);
        SessionServiceFactory.getSessionService().persistSession(newlyCreatedSession);
        // event type 0: session started
        notifyListeners(new PreviewSessionEvent(newlyCreatedSession, 0));
        return newlyCreatedSession;
    }

    /**
     * Registers this particular session as the active session for this request/thread in the claim store.
     *
     * @param previewSession The session to register.
     * @throws SessionHandlingException In case there is no ambient data framework context.
     */
    private void registerActiveSession(PreviewSession previewSession) throws SessionHandlingException {
        ClaimStore currentClaimStore = WebContext.getCurrentClaimStore();
        if(currentClaimStore == null) {
            throw new SessionHandlingException("Cannot register active session with no AmbientDataFramework context!");
        }

        currentClaimStore.put(PREVIEW_SESSION_ID_CLAIM, previewSession);
    }

    /**
     * Checks if the current session is still valid.
     * <p/>
     * A session is valid if its expiration date is in the future. Expired sessions are wiped out by the
     * session cleaner.
     *
     * @param ps The preview session object.
     * @return True if the session is still valid (has an expiration date in the future).
     */
    private boolean isSessionValid(PreviewSession ps) {
        // The expiration date must be non-null. A date exactly equal to now already counts as
        // expired.
        long sessionDate = ps.getExpirationDate().getTime();
        return (sessionDate > System.currentTimeMillis());
    }

    /**
     * We clean the session storage and also the locally available session data files, after an expiration event for
     * one particular session.
     *
     * @param expiredSession The session that needs all the accompanying data of the storage to be cleaned.
     * @throws SessionHandlingException In case of exceptional problems regarding session storage.
     */
    private void expireSession(PreviewSession expiredSession) throws SessionHandlingException {
        try {
            // The steps run in order: storage cleanup, local files, removal, then the event. A
            // StorageException at any step skips the remaining ones, including the "session ended"
            // notification.
            SessionWrapperFactory.cleanupSessionData(expiredSession);

            // delete the local files
            List<PreviewSessionItem> sessionItems = SessionServiceFactory.getSessionService().getSessionItems(expiredSession, this.machineName);
            for (PreviewSessionItem previewSessionItem: sessionItems) {
                String sessionFile = previewSessionItem.getFilePath();
                // Items without a file path have nothing on disk to delete.
                if (sessionFile != null && sessionFile.length() > 0) {
                    File toDelete = new File(sessionFile);
                    // The else branch also runs for an existing file that is kept because
                    // isUpdatedIISDummyFile returned true.
                    if (toDelete.exists() && !isUpdatedIISDummyFile(previewSessionItem.getPreviewSessionObjectKey(), toDelete)) {
                        LOG.debug("Removing session file: {}.", sessionFile);
                        toDelete.delete();
                    } else {
                        LOG.debug("Local session file was already removed from file system: {}.", sessionFile);
                    }
                }
            }

            SessionServiceFactory.getSessionService().removeSession(expiredSession, this.machineName);
            // event type 1: session ended
            notifyListeners(new PreviewSessionEvent(expiredSession, 1));
        } catch (StorageException e) {
            LOG.trace("Could not clean session storage after session expired!", e);
            throw new SessionHandlingException("Could not clean session storage after session expired: " + e.getMessage(), e);
        }
    }

    /**
     * Will calculate the time that needs to elapse until the next session expires and needs to be cleaned!
     *
     * @return The time (in ms), or -1 if there is no new expiring session ever (or storage is empty).
     */
    private long calculateNextExpirationTimeOut() throws SessionHandlingException {
        long currentDate = System.currentTimeMillis();
        Date nextExpirationDate = SessionServiceFactory.getSessionService().getNextExpirationDate();
        // Null means no session is left in storage. -1 tells the caller there is nothing to wait
        // for.
        if (nextExpirationDate == null) {
            return -1;
        }

        return nextExpirationDate.getTime() - currentDate;

    }

    /**
     * For the incoming session object key and session file, checks whether this is an updated IIS dummy file
     * that must not be removed.
     *
     * @param objectKey The session object key, by which we have stored the session data for this file.
     * @param localFile The local file to check.
     * @return True if the file length is greater than zero and the object key does not start with "com.telmerex".
     */
    private boolean isUpdatedIISDummyFile(String objectKey, File localFile) {
        // objectKey must be non-null. An empty file is never kept. With key "com.telmerex.x" the
        // result is always false, so the file is deleted. With key "abc" and a 10-byte file the
        // result is true, so the file is kept.
        return (localFile.length() > 0 && !objectKey.startsWith("com.telmerex"));
    }
}
