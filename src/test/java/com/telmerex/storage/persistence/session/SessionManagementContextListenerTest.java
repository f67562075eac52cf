package com.telmerex.storage.persistence.session;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.web.jsp.ExampleWebApplication;

import java.io.File;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;

/**
 * The servlet container starts the session manager, with its cleaner thread, through the listener that the example
 * web application registers, and stops it.
 */
class SessionManagementContextListenerTest {

    @Test
    void containerStartsAndStopsTheSessionManager() throws Exception {
        // Creates the storage directory before the application starts; mkdirs only returns false
        // when it already exists.
        new File("target/storage").mkdirs();
        Server server = ExampleWebApplication.start();
        assertTrue(isCleanerRunning());
        server.stop();
        // Checked right after stop returns, so stopping the server must end the cleaner thread by
        // then.
        assertFalse(isCleanerRunning());
    }

    /**
     * Found by name; isAlive excludes a thread that is ending but still listed.
     */
    private static boolean isCleanerRunning() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("Sessions cleaner thread") && thread.isAlive());
    }
}
