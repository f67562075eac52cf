package com.telmerex.storage.session;

/**
 * Simple factory for SessionManager implementations
 */
public class SessionManagerFactory {
    private static SessionManager sessionManager;

    static {
        // Created once when the class is loaded, so every caller shares this instance and its
        // cleaner thread starts right away.
        sessionManager = new SessionManagerImpl();
    }

    /**
     * Returns the session manager implementation.
     *
     * @return The session manager implementation.
     */
    public static SessionManager getSessionManager() {
        return sessionManager;
    }
}
