package com.telmerex.storage;

import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.ConfigurationItem;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitor storage transactions and roll them back when a transaction has timed out. The timeout is configurable and should be proportional with the max
 * transaction time that can be expected.
 */
public class StorageManagerTransactionMonitor implements Runnable, Configurable {

  private final Logger log = LoggerFactory.getLogger(StorageManagerTransactionMonitor.class);

  /**
   * Upper bound in milliseconds that stop() waits for the monitor thread to finish; stop() returns
   * after this even if the thread is still alive.
   */
  private static final int WAIT_THREAD_DIE = 2000;
  private static final int DEFAULT_MONITOR_INTERVAL = 5000;
  /**
   * Defaults are milliseconds: a 5 s scan interval and a 120 s timeout. A transaction can
   * therefore live up to about 125 s before it is rolled back.
   */
  private static final int DEFAULT_TRANSACTION_TIMEOUT = 120000;

  /**
   * Volatile because stop() clears it from another thread while run() reads it on each loop pass.
   */
  private volatile boolean running = false;
  private Thread activeThread;

  private int monitorInterval;
  private int transactionTimeout;

  @Override
  public void configure(Configuration configuration) throws ConfigurationException {
    // configure must run before start(). Otherwise both fields stay 0, so the loop never sleeps
    // and every transaction older than 0 ms is rolled back.
    this.monitorInterval = ConfigurationHelper.getIntValue(configuration, ConfigurationItem.TRANSACTION_INTERVAL, DEFAULT_MONITOR_INTERVAL);
    this.transactionTimeout = ConfigurationHelper.getIntValue(configuration, ConfigurationItem.TRANSACTION_TIMEOUT, DEFAULT_TRANSACTION_TIMEOUT);
  }

  /**
   * Start a new instance of this monitor.
   */
  public void start() {
    running = true;
    //
    // Start the monitoring thread and remember the instance
    //
    activeThread = new Thread(this);
    activeThread.start();
  }

  /**
   * Stop the monitoring thread and wait for it to die.
   */
  public void stop() {
    running = false;
    try {
      // The interrupt ends the sleep early, so stop does not wait out a full monitor interval.
      activeThread.interrupt();
      activeThread.join(WAIT_THREAD_DIE);
    } catch (InterruptedException e) {
      log.info("Transaction monitor Thread was already stopped");
    }
    log.info("Stopped the storage transaction monitor");
  }

  /**
   * The monitor itself.
   */
  @Override
  public void run() {
    log.info("Starting storage transaction monitoring");
    while (running) {
      try {
        // An interrupt ends this sleep early. The scan below still runs once before the running
        // flag is checked again.
        Thread.sleep(monitorInterval);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        log.info("Transaction monitor interrupted");
      }

      Map<String, Long> activeTransactions = StorageManagerFactory.getActiveTransactions();
      for (String transactionId : activeTransactions.keySet()) {
        long transactionStarted = activeTransactions.get(transactionId);
        // Age in ms. For example, started at 1000 and now 125000 gives 124000, which is above the
        // default 120000, so the transaction is rolled back.
        long transactionActive = (System.currentTimeMillis() - transactionStarted);
        if (transactionActive > transactionTimeout) {
          log.error("Rolling back a stale transaction: {}, transaction was waiting for: {} ms.", transactionId, transactionActive);
          StorageManagerFactory.rollbackTimedOutTransaction(transactionId);
        }
      }
    }
    log.info("Stopped storage transaction monitoring");
  }
}
