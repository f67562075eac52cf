/*
 * Runs a daemon thread that repeatedly asks the session manager to clean up expired sessions and
 * then sleeps for a time derived from the cleanup result. start must come before stop, which
 * clears the running flag, interrupts the thread and waits for it to end.
 */
package com.telmerex.storage.persistence.session;

import com.telmerex.storage.session.SessionManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background task that periodically asks the session manager to clean up expired sessions.
 */
public class SessionsCleanerMonitor implements Runnable
{
    private static final Logger LOG = LoggerFactory.getLogger(SessionsCleanerMonitor.class);

    private volatile boolean      running           = false;
    private long                  sleepTime;
    private long                  defaultSleepTime;
    private Thread cleaningThread;

    /**
     * The initial value also serves as the default sleep, used when no next expiry is known or
     * when cleanup fails.
     */
    public SessionsCleanerMonitor(int initialSleepTime)
    {
        this.defaultSleepTime = initialSleepTime;
        this.sleepTime = initialSleepTime;
    }

    public void start()
    {
        running = true;
        cleaningThread = new Thread(this);
        cleaningThread.setDaemon(true);
        cleaningThread.setName("Sessions cleaner thread");
        cleaningThread.start();
    }

    public void stop()
    {
        running = false;
        try
        {
            cleaningThread.interrupt();
            cleaningThread.join();
        }
        catch (InterruptedException e)
        {
            LOG.info("Interrupted the Tracker thread");
        }
        LOG.info("Stopped the storage transaction monitor");
    }

    @Override
    public void run()
    {
        while (running)
        {
            try
            {
                long nextExpirationDate = SessionManagerFactory.getSessionManager().performCleanup();
                // A result of 0 or more is treated as milliseconds until the next expiry, plus
                // one, so 499 gives a 500 ms sleep. A result below -1 gives a 1 ms sleep, and
                // exactly -1 falls back to the default.
                if(nextExpirationDate>=0)
                {
                    sleepTime = nextExpirationDate + 1;
                }
                else if(nextExpirationDate<-1)
                {
                    sleepTime = 1;
                }
                else
                {
                    sleepTime = defaultSleepTime;
                }
            }
            catch (Throwable tr)
            {
                LOG.trace("Could not perform sessions clean-up. Will retry in " + defaultSleepTime +  " milliseconds.", tr);
                sleepTime = defaultSleepTime;
            }

            try
            {
                LOG.trace("Sleeping for {} milliseconds", sleepTime);
                Thread.sleep(sleepTime);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag; the loop itself ends only once stop has cleared
                // running.
                Thread.currentThread().interrupt();
                LOG.info("Interrupted the Tracker thread");
            }
        }
    }

    /**
     * Lowers the current sleep time when the new timeout is smaller; a larger timeout only changes
     * the default.
     */
    public void setTimeout(int timeout)
    {
        this.defaultSleepTime = timeout;
        if(timeout<sleepTime)
        {
            this.sleepTime = timeout;
        }
    }

}
