/*
 * Runs a runnable on a thread that logs any uncaught exception at error level, with the thread's
 * name, as the thread ends.
 */
package com.telmerex.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread that logs what its runnable throws.
 */
public class LoggingThread extends Thread {

    private static final Logger LOG = LoggerFactory.getLogger(LoggingThread.class);

    public LoggingThread(Runnable target) {
        super(target);
        setUncaughtExceptionHandler((thread, e) -> LOG.error("Thread " + thread.getName() + " stopped", e));
    }
}
