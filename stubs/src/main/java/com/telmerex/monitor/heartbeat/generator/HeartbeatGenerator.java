/*
 * Stand-in for part of the Deployer, the host program that loads deployer modules and reads transport packages
 * (not part of this program): the watchdog its long-running modules report to.
 */
package com.telmerex.monitor.heartbeat.generator;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps, per thread, until when the thread has said it is alive. The host's watchdog would report a thread whose
 * time ran out; the stand-in only records the heartbeats.
 */
public final class HeartbeatGenerator {

    private static final Logger LOG = LoggerFactory.getLogger(HeartbeatGenerator.class);

    private static final Map<Thread, Long> ALIVE_UNTIL = new ConcurrentHashMap<>();

    private HeartbeatGenerator() {
    }

    /**
     * Records that the current thread is alive and will report again within the given time.
     *
     * @param timeoutSeconds the seconds until the next heartbeat is due
     */
    public static void registerThreadHeartbeat(int timeoutSeconds) {
        ALIVE_UNTIL.put(Thread.currentThread(), System.currentTimeMillis() + timeoutSeconds * 1000L);
        LOG.trace("Heartbeat of {}, next within {} s", Thread.currentThread().getName(), timeoutSeconds);
    }
}
