package com.telmerex.storage.persistence.session;

import com.telmerex.storage.session.SessionManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main thread that monitors the PreviewSessions that should be removed. It uses the PreviewSessionManager in order to get the next
 * data that needs cleaning up.
 */
public class SessionsCleanerMonitor implements Runnable {

    private final Logger log = LoggerFactory.getLogger( SessionsCleanerMonitor.class );

    /**
     * volatile so that stop() on another thread is seen by the loop.
     */
    private volatile boolean running = false;
    private long sleepTime;
    private long defaultSleepTime;

    private Thread cleaningThread;

    /**
     * Creates the SessionsCleaner
     * 
     * @param sleepTime the initial and default sleep time in milliseconds
     */
    public SessionsCleanerMonitor( int sleepTime ) {
        this.defaultSleepTime = sleepTime;
        this.sleepTime = sleepTime;
    }

    /**
     * Starts the SessionsCleanerMonitor
     */
    public void start() {
        this.running = true;

        cleaningThread = new Thread( this );
        // Daemon, so a running cleaner never keeps the JVM alive.
        cleaningThread.setDaemon( true );
        cleaningThread.setName( "Sessions cleaner thread" );
        cleaningThread.start();
    }

    /**
     * Stops the SessionsCleanerMonitor
     */
    public void stop() {

        running = false;

        try {
            // The interrupt cuts the current sleep short, so join() does not wait for the full
            // sleep time.
            cleaningThread.interrupt();
            cleaningThread.join();
        } catch ( InterruptedException e ) {
            log.info( "Interrupted the Tracker thread" );
        }

        log.info( "Stopped the storage transaction monitor" );
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {
        while ( running ) {
            try {
                // clean up expired sessions and get the time until the next expiration
                long nextExpirationDate = SessionManagerFactory.getSessionManager().performCleanup();

                // A non-negative value sleeps until just past the next expiration, e.g. 500 gives
                // 501 ms. Values below -1 sleep 1 ms, and exactly -1 falls back to the default.
                if ( nextExpirationDate >= 0 ) {
                    sleepTime = nextExpirationDate + 1;
                } else if ( nextExpirationDate < -1 ) {
                    sleepTime = 1;
                } else {
                    sleepTime = defaultSleepTime;
                }
            } catch ( Throwable tr ) {
                log.error( "Could not perform sessions clean-up. Will retry in " + defaultSleepTime + " milliseconds.", tr );
                sleepTime = defaultSleepTime;
            }

            try {
                log.trace( "Sleeping for {} millis.", sleepTime );
                Thread.sleep( sleepTime );
            } catch ( InterruptedException e ) {
                // The interrupt flag is restored. The loop then exits only if running is false.
                Thread.currentThread().interrupt();
                log.info( "Interrupted the Tracker thread" );
            }
        }
    }

    /**
     * Sets the timeout
     * 
     * @param timeout the default sleep time in milliseconds
     */
    public void setTimeout( int timeout ) {
        defaultSleepTime = timeout;

        // Lowering the timeout also shortens the next sleep. Raising it leaves the current sleep
        // time unchanged.
        if ( timeout < sleepTime ) {
            sleepTime = timeout;
        }
    }
}
