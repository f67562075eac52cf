package com.telmerex.storage.persistence.session;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.Test;

/**
 * The servlet container starts the session manager, with its cleaner thread, through the listener, and stops it.
 */
class SessionManagementContextListenerTest {

    @Test
    void containerStartsAndStopsTheSessionManager() throws Exception {
        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
        Context context = tomcat.addContext("", new File("target").getAbsolutePath());
        context.addApplicationListener(SessionManagementContextListener.class.getName());
        tomcat.start();
        assertTrue(isCleanerRunning());
        tomcat.stop();
        tomcat.destroy();
        assertFalse(isCleanerRunning());
    }

    private static boolean isCleanerRunning() {
        return Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> thread.getName().equals("Sessions cleaner thread") && thread.isAlive());
    }
}
