package com.telmerex.storage.session;

/**
 * Simple factory for {@link SessionService} instances.
 */
public class SessionServiceFactory {
    private static SessionService sessionService;

    /**
     * Returns the session service implementation by the storage implementation.
     *
     * @return The session service provided by the storage implementation.
     */
    public static SessionService getSessionService() {
        // Created on the first call and reused afterwards, so every caller gets the same service
        // instance.
        if (sessionService == null) {
            sessionService =  new SessionServiceImpl();
        }

        return sessionService;
    }
}
