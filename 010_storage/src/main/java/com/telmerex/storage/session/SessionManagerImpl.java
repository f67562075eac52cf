/*
 * Manages preview sessions: it creates a session id and its encrypted token, resolves incoming
 * tokens to stored sessions, binds the active session to the current request's claim store, and
 * pushes the expiration forward on activity. Persistence is delegated to the session service
 * fetched from SessionServiceFactory on every call. The constructor starts a
 * SessionsCleanerMonitor with the default timeout, and configure() later replaces the timeout on
 * both the manager and the monitor and sets the machine name used for session item lookups.
 * performCleanup removes expired sessions with their local files, notifies listeners and returns
 * the delay until the next expiration.
 */
package com.telmerex.storage.session;

import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.web.WebContext;
import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.storage.persistence.session.SessionHandlingException;
import com.telmerex.storage.persistence.session.SessionWrapperFactory;
import com.telmerex.storage.persistence.session.SessionsCleanerMonitor;
import com.telmerex.storage.persistence.session.event.PreviewSessionEvent;
import com.telmerex.storage.persistence.session.event.PreviewSessionEventListener;
import com.telmerex.storage.session.model.PreviewSession;
import com.telmerex.storage.session.model.PreviewSessionItem;

import java.io.File;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the {@link SessionManager}.
 * 
 * @see SessionManager
 */
public class SessionManagerImpl implements SessionManager {

    /**
     * Milliseconds added to the current time to form an expiration date; starts at DEFAULT_TIMEOUT
     * and configure only replaces it with a value of at least MINIMUM_TIMEOUT.
     */
    private int sessionTimeout;
    /**
     * Set only by configure, so it stays null until configure runs with a non-null configuration,
     * and that null is passed on to item lookups and session removal.
     */
    private String machineName;
    /**
     * Started in the constructor and stopped by shutDown; configure changes its timeout in place
     * rather than creating a new monitor.
     */
    private final SessionsCleanerMonitor cleanupThread;
    /**
     * Duplicates are allowed, so a listener added twice is notified twice, and removeEventListener
     * drops only one of the entries.
     */
    private final List<PreviewSessionEventListener> eventListeners = new ArrayList<PreviewSessionEventListener>();

    /**
     * Timeouts are in milliseconds: the default is one minute and configured values below one
     * second are rejected.
     */
    private static final int DEFAULT_TIMEOUT = 60000;
    private static final int MINIMUM_TIMEOUT = 1000;
    private static final String DEFAULT_MACHINE_NAME = "localhost";
    private static final String TIMEOUT_CONFIG = "Timeout";
    private static final String MACHINE_NAME = "MachineName";

    private final Logger log = LoggerFactory.getLogger(SessionManagerImpl.class);

    // the URI to be used for the token ID claim stored into WebContext's claim store
    public static final URI PREVIEW_SESSION_ID_CLAIM = URI.create("taf:claim:contentdelivery:webservice:preview:sessionid");

    /**
     * Constructor. Starts cleanup thread with default timeout, pending proper configuration.
     */
    public SessionManagerImpl() {
        // The timeout is set before the monitor is built so the monitor starts with the default; a
        // later configure call pushes the configured value through setTimeout.
        sessionTimeout = DEFAULT_TIMEOUT;
        cleanupThread = new SessionsCleanerMonitor(sessionTimeout);
        cleanupThread.start();
    }

    @Override
    public String createNewSession() throws SessionHandlingException {
        log.debug("Creating new preview session.");
        String sessionId = SessionUtils.buildNewSessionId();
        try {
            // The token is computed before anything is stored, so an encryption failure leaves no
            // session registered or persisted.
            String sessionToken = SessionUtils.encrypt(sessionId);
            // startNewSession registers the session in the claim store before persisting it;
            // without a claim store it throws and nothing is persisted.
            startNewSession(sessionId);
            return sessionToken;
        } catch (GeneralSecurityException gse) {
            log.error("Security exception while trying to create new session token.", gse);
            throw new SessionHandlingException("Security exception while trying to create new session token.", gse);
        }
    }

    @Override
    public PreviewSession handleIncomingToken(String token) throws SessionHandlingException {
        try {
            // Only a decryption failure raises an exception; an unknown or expired session id
            // makes the method return null instead.
            String sessionId = SessionUtils.decrypt(token);
            PreviewSession ps = SessionServiceFactory.getSessionService().getSession(sessionId);
            if (ps != null) {
                if (isSessionValid(ps)) {
                    log.debug("Identified call for valid session {}.", sessionId);
                    // Only a session whose expiration is still in the future is bound to the
                    // current request, so getCurrentSession sees nothing after an expired token.
                    registerActiveSession(ps);
                    return ps;
                } else {
                    log.debug("Valid token but invlid session! The session is expired!");
                }
            } else {
                log.debug("Valid token but invlid session! Probably the session was expired and cleaned!");
            }
            return null;
        } catch (GeneralSecurityException gse) {
            log.debug("Invalid token!!! Security exception while trying to check session token: " + gse.getMessage());
            throw new SessionHandlingException("Invalid token!!! Security exception while trying to check session token: " + gse.getMessage(),
                    gse);
        }
    }

    @Override
    public PreviewSession getCurrentSession() {
        PreviewSession session = null;

        // read current session from context
        ClaimStore currentClaimStore = WebContext.getCurrentClaimStore();
        if (currentClaimStore != null) {
            Object sessionObject = currentClaimStore.get(PREVIEW_SESSION_ID_CLAIM);
            if (sessionObject != null) {
                log.debug("Retrieved the session on the current execution thread: {}.", sessionObject);
                // The cast relies on registerActiveSession being the writer of this claim, which
                // always stores a PreviewSession.
                session = (PreviewSession) sessionObject;
            } else {
                log.debug("No session opened for the current execution thread.");
            }
        } else {
            log.debug("No claim store!!! Ambient framework is probably not enabled!");
        }
        return session;
    }

    @Override
    public void extendSession(PreviewSession session) throws SessionHandlingException {
        if (session != null) {
            // With the default timeout and a current time of t, the new expiration is t + 60000;
            // the date is set on the given object and then persisted.
            Date expirationDate = new Date(System.currentTimeMillis() + sessionTimeout);
            log.debug("Activity on session: {}, extending session lifetime until: {}.", session.getPreviewSessionId(), expirationDate);
            session.setExpirationDate(expirationDate);
            SessionServiceFactory.getSessionService().persistSession(session);
        } else {
            log.debug("Given session to extend was null!");
        }
    }

    @Override
    public long performCleanup() throws SessionHandlingException {
        // first make sure to release and delete the expired session
        log.trace("Performing cleanup of old sessions.");
        // The expired set is read once per run; sessions expiring during the loop are picked up on
        // a later call.
        List<PreviewSession> expiredSessions = SessionServiceFactory.getSessionService().getExpiredSessions();
        // A failure in expireSession propagates out of the loop, so the remaining expired sessions
        // wait for a later cleanup run.
        for (PreviewSession expiredSession : expiredSessions) {
            // Clean local session files and the session storage
            expireSession(expiredSession);
        }

        return calculateNextExpirationTimeOut();
    }

    @Override
    public int reserveUniqueSessionPublicationId(PreviewSession session, int realPublicationId) {
        return SessionServiceFactory.getSessionService().reserveNewSessionPublicationId(session, realPublicationId);
    }

    @Override
    public Integer getRealPublicationId(PreviewSession session, int sessionPublicationId) {
        return SessionServiceFactory.getSessionService().getRealPublicationId(session, sessionPublicationId);
    }

    @Override
    public List<Integer> getSessionPublicationIds(PreviewSession session) {
        return SessionServiceFactory.getSessionService().getSessionPublicationIds(session);
    }

    @Override
    public void configure(Configuration configuration) throws ConfigurationException {
        if (configuration != null) {
            // An absent Timeout child leaves the current timeout unchanged; a present one must
            // parse as an integer of at least MINIMUM_TIMEOUT.
            if (configuration.hasChild(TIMEOUT_CONFIG)) {
                Configuration timeoutConfig = configuration.getChild(TIMEOUT_CONFIG);
                if (timeoutConfig != null) {
                    String timeoutString = timeoutConfig.getContent();
                    try {
                        int timeout = Integer.parseInt(timeoutString);
                        // For example "500" is rejected with ConfigurationException, while
                        // "120000" sets a two-minute timeout on both the manager and the monitor.
                        if (timeout < MINIMUM_TIMEOUT) {
                            log.error("Invalid configuration for the session timeout: timeout needs to be >= " + MINIMUM_TIMEOUT + " but was "
                                    + timeout + ".");
                            throw new ConfigurationException("Invalid configuration for the session timeout: timeout needs to be >= "
                                    + MINIMUM_TIMEOUT + " but was " + timeout + ".");
                        }
                        sessionTimeout = timeout;
                        log.debug("Setting session timeout to {}.", sessionTimeout);
                        cleanupThread.setTimeout(sessionTimeout);
                    } catch (NumberFormatException e) {
                        log.error("Invalid configuration for the session timeout: " + e.getMessage(), e);
                        throw new ConfigurationException("Invalid configuration for the session timeout: " + e.getMessage(), e);
                    }
                }
            }

            // retrieving the machine name
            machineName = DEFAULT_MACHINE_NAME;
            // The machine name is reset to the default on every configure call, so omitting
            // MachineName in a later configuration reverts it to "localhost".
            if (configuration.hasChild(MACHINE_NAME)) {
                Configuration machineNameConfig = configuration.getChild(MACHINE_NAME);
                if (machineNameConfig != null) {
                    machineName = machineNameConfig.getContent();
                }
            }
        }
    }

    @Override
    public PreviewSessionItem getSessionItem(PreviewSession session, String itemKey) throws SessionHandlingException {
        // The machine name is passed through so that item lookup matches the machine on which the
        // session files are stored.
        return SessionServiceFactory.getSessionService().getSessionItem(session, itemKey, machineName);
    }

    @Override
    public void updateItemForPath(PreviewSessionItem sessionItem, PreviewSession session) throws SessionHandlingException {
        SessionServiceFactory.getSessionService().updateItemForPath(sessionItem, session);
    }

    @Override
    public void updateItemForState(PreviewSessionItem sessionItem, PreviewSession session) throws SessionHandlingException {
        SessionServiceFactory.getSessionService().updateItemForState(sessionItem, session);
    }

    @Override
    public void shutDown() {
        // Only the cleanup monitor is stopped; persisted sessions and their files are left in
        // place.
        cleanupThread.stop();
    }

    @Override
    public void notifyListeners(PreviewSessionEvent sessionEvent) {
        // Iterating over a copy lets a listener add or remove listeners while being notified
        // without disturbing the loop.
        List<PreviewSessionEventListener> detachedListeners = new ArrayList<PreviewSessionEventListener>(eventListeners);
        for (PreviewSessionEventListener eventListener : detachedListeners) {
            eventListener.sessionEventOccurred(sessionEvent);
        }
    }

    @Override
    public void addEventListener(PreviewSessionEventListener sessionEventListener) {
        eventListeners.add(sessionEventListener);
    }

    @Override
    public void removeEventListener(PreviewSessionEventListener sessionEventListener) {
        eventListeners.remove(sessionEventListener);
    }

    private PreviewSession startNewSession(String sessionId) throws SessionHandlingException {
        log.debug("Starting preview session: {}.", sessionId);
        PreviewSession newlyCreatedSession = new PreviewSession();
        newlyCreatedSession.setPreviewSessionId(sessionId);
        // A new session gets the same lifetime as one that has just been extended: now plus
        // sessionTimeout.
        Date expirationDate = new Date(System.currentTimeMillis() + sessionTimeout);
        newlyCreatedSession.setExpirationDate(expirationDate);
        registerActiveSession(newlyCreatedSession);
        SessionServiceFactory.getSessionService().persistSession(newlyCreatedSession);
        // event type 0: session started
        notifyListeners(new PreviewSessionEvent(newlyCreatedSession, 0));
        return newlyCreatedSession;
    }

    private void registerActiveSession(PreviewSession previewSession) throws SessionHandlingException {
        ClaimStore currentClaimStore = WebContext.getCurrentClaimStore();
        if (currentClaimStore != null) {
            // Putting under the fixed claim URI replaces any session previously bound to the same
            // claim store.
            currentClaimStore.put(PREVIEW_SESSION_ID_CLAIM, previewSession);
        } else {
            // no ambient data framework...
            throw new SessionHandlingException("Cannot register active session with no AmbientDataFramework context!");
        }
    }

    private boolean isSessionValid(PreviewSession ps) {
        // A session is valid only while its expiration is strictly later than now; an expiration
        // equal to the current millisecond counts as expired.
        long sessionDate = ps.getExpirationDate().getTime();
        return sessionDate > (System.currentTimeMillis());
    }

    private void expireSession(PreviewSession expiredSession) throws SessionHandlingException {
        try {
            // Cleanup the data associated with the session objects
            SessionWrapperFactory.cleanupSessionData(expiredSession);

            // get session items to delete local copy and remove session
            List<PreviewSessionItem> sessionItems = SessionServiceFactory.getSessionService().getSessionItems(expiredSession, machineName);
            // delete local copies of all session files from disk
            for (PreviewSessionItem previewSessionItem : sessionItems) {
                // delete session file
                String sessionFile = previewSessionItem.getFilePath();
                // Items with a null or empty path have no local file and are skipped.
                if (sessionFile != null && sessionFile.length() > 0) {
                    File toDelete = new File(sessionFile);
                    // A file is kept when isUpdatedIISDummyFile holds; such kept files fall into
                    // the else branch together with files that no longer exist.
                    if (toDelete.exists() && !isUpdatedIISDummyFile(previewSessionItem.getPreviewSessionObjectKey(), toDelete)) {
                        log.debug("Removing session file: {}.", sessionFile);
                        toDelete.delete();
                    } else {
                        log.debug("Local session file was already removed from file system: {}.", sessionFile);
                    }
                }
            }
            // remove temporary entity and all items under that entity
            SessionServiceFactory.getSessionService().removeSession(expiredSession, machineName);
            // notify listeners that the session was removed (event type 1)
            notifyListeners(new PreviewSessionEvent(expiredSession, 1));
        } catch (StorageException e) {
            log.error("Could not clean session storage after session expired!", e);
            // Any StorageException from the cleanup steps is rethrown as SessionHandlingException,
            // which also ends the current performCleanup run.
            throw new SessionHandlingException("Could not clean session storage after session expired: " + e.getMessage(), e);
        }
    }

    private long calculateNextExpirationTimeOut() throws SessionHandlingException {
        long currentDate = System.currentTimeMillis();
        Date nextExpirationDate = SessionServiceFactory.getSessionService().getNextExpirationDate();
        if (nextExpirationDate == null) {
            // -1 means there is no pending expiration at all; otherwise the result can be zero or
            // negative when the next expiration is already due.
            return -1;
        } else {
            // For example, a next expiration 5000 ms after the current time yields 5000.
            return (nextExpirationDate.getTime() - currentDate);
        }
    }

    private boolean isUpdatedIISDummyFile(String previewSessionObjectKey, File toDelete) {
        // A non-empty file is treated as dummy data only when its key lacks the "com.telmerex"
        // prefix: key "abc" with a 10-byte file returns true and the file is kept, while key
        // "com.telmerex.X" always returns false.
        return (toDelete.length() > 0 && (!(previewSessionObjectKey.startsWith("com.telmerex")))); // updated IIS dummy data
    }
}
