/*
 * Starts the broker through its main method twice, first with the RMI listener port "none" and
 * then with a port that was just free, checking the RMI socket factory after each start. After
 * each start, stopBroker finds the broker's thread, stops the broker and waits for that thread to
 * end.
 */
package com.telmerex.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telmerex.util.LoggingThread;

import java.net.ServerSocket;
import java.rmi.server.RMISocketFactory;

import org.junit.jupiter.api.Test;

/**
 * ASPBroker starts in a thread of its own, with the RMI listener port of its argument, and runs until stopped.
 */
class ASPBrokerTest {

    @Test
    void startsWithTheRmiListenerPortAndRunsUntilStopped() throws Exception {
        ASPBroker.main(new String[] {"-rmiListenerPort=none"});
        // With "none", no RMI socket factory is installed, so the factory stays null.
        assertNull(RMISocketFactory.getSocketFactory());
        stopBroker();

        int port;
        // Opening a server socket on port 0 lets the system pick a free port; the socket is closed
        // before the broker binds that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ASPBroker.main(new String[] {"-rmiListenerPort=" + port});
        // The installed factory opens the listener on the configured port even when port 0 is
        // asked for, so the local port must equal the chosen one.
        try (ServerSocket listener = RMISocketFactory.getSocketFactory().createServerSocket(0)) {
            assertEquals(port, listener.getLocalPort());
        }
        stopBroker();
    }

    private static void stopBroker() throws InterruptedException {
        Thread broker = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread instanceof LoggingThread).findFirst().orElseThrow();
        assertTrue(broker.isAlive());
        ((ASPBroker) ASPBroker.getInstance()).stop();
        // Waits at most 5000 ms; the next assertion fails if the thread is still running by then.
        broker.join(5000);
        assertFalse(broker.isAlive());
    }
}
