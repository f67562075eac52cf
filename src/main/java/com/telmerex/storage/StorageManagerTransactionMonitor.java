/*
 * Runs a background thread that, every monitorInterval milliseconds, asks the TransactionManager
 * for its active transactions and rolls back each one older than transactionTimeout. The intervals
 * are read from the storage configuration in initialize, after Spring has injected the fields.
 * start spawns the worker thread that runs run, and stop clears the running flag and interrupts
 * that thread. The caller and the worker share the volatile running flag and the activeThread
 * reference.
 */
package com.telmerex.storage;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.ConfigurationItem;
import com.telmerex.storage.configuration.StorageResourceConfigurationLoader;
import com.telmerex.storage.management.TransactionManager;

import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Manages the timeout of a transaction across all DAOs.  If a transaction has been active for longer than a
 * specified interval the transaction will be rolled back.
 *
 */
@Component
public class StorageManagerTransactionMonitor implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(StorageManagerTransactionMonitor.class);

    /**
     * Upper bound in milliseconds that stop waits for the worker to end; the thread may still be
     * alive after stop returns.
     */
    private static final int WAIT_THREAD_DIE = 2000;
    private static final int DEFAULT_MONITOR_INTERVAL = 5000; // the default interval in ms to check for timeout on active transactions
    private static final int DEFAULT_TRANSACTION_TIMEOUT = 120000; // the default transaction timeout in ms to rollback a transaction

    /**
     * Volatile so the worker loop sees the false that stop writes from another thread.
     */
    private volatile boolean running = false;
    private Thread activeThread;

    private int monitorInterval;
    private int transactionTimeout;

    @Autowired
    private TransactionManager transactionManager;
    @Autowired
    private StorageResourceConfigurationLoader configurationLoader;

    @PostConstruct
    public void initialize() throws ConfigurationException {
        configure();
    }

    private void configure() throws ConfigurationException {
        Configuration configuration = configurationLoader.getConfiguration();
        // Both values are in milliseconds; the defaults passed here are 5000 ms between scans and
        // 120000 ms before rollback.
        monitorInterval = ConfigurationHelper.getIntValue(configuration, ConfigurationItem.TRANSACTION_INTERVAL, DEFAULT_MONITOR_INTERVAL);
        transactionTimeout = ConfigurationHelper.getIntValue(configuration, ConfigurationItem.TRANSACTION_TIMEOUT, DEFAULT_TRANSACTION_TIMEOUT);
    }

    public void start() {
        running = true;
        activeThread = new Thread(this);
        activeThread.start();
    }

    /**
     * Requires start to have run first, since it interrupts and joins activeThread.
     */
    public void stop() {
        running = false;
        try {
            activeThread.interrupt();
            activeThread.join(WAIT_THREAD_DIE);
        } catch (InterruptedException e) {
            // Ignored, the thread was already stopped
            LOG.info("Transaction monitor Thread was already stopped");
        }
        LOG.info("Stopped the storage transaction monitor");
    }

    @Override
    public void run() {
        LOG.info("Starting storage transaction monitoring");
        while (running) {
            try {
                // An interrupt from stop wakes this sleep early; the loop still makes one more
                // scan before it rereads running and exits.
                Thread.sleep(monitorInterval);
            } catch (InterruptedException e) {
                // This occurs when the thread is interrupted during shutdown
                Thread.currentThread().interrupt();
                LOG.info("Transaction monitor interrupted");
            }

            Map<String, Long> activeTransactions = transactionManager.getActiveTransactions();
            for (String transactionId : activeTransactions.keySet()) {
                // The map value is subtracted from currentTimeMillis, so it is the start time in
                // epoch milliseconds. With the default timeout, a transaction started 125000 ms
                // ago gives 125000 > 120000 and is rolled back, while one at exactly 120000 ms is
                // kept.
                long transactionStarted = activeTransactions.get(transactionId);
                long transactionActive = System.currentTimeMillis() - transactionStarted;

                if (transactionActive > transactionTimeout) {
                    LOG.error("Rolling back a stale transaction: {}, transaction was waiting for: {} ms.", transactionId, transactionActive);
                    transactionManager.rollbackTransaction(transactionId);
                }
            }
        }
        LOG.info("Stopped storage transaction monitoring");
    }
}
