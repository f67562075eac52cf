/*
 * Keeps one TransactionLog per thread in a ThreadLocal and tracks whether a storage transaction is
 * open on it. Observers added through addStorageTransactionObserver live in one static list shared
 * by all threads and are attached to a log when it is set. handleStartTransaction and
 * handleCommitRollbackTransaction then record or clear the storage transaction id and notify those
 * observers with true or false. Once a start is accepted, a commit or rollback with the same id
 * must follow before another start is accepted on that thread.
 */
package com.telmerex.storage.services;

import com.telmerex.storage.transaction.TransactionLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Thread local transaction. Basically stores {@link com.telmerex.storage.transaction.TransactionLog} instance in the current thread local.
 *
 */
public class LocalThreadTransaction
{
    private static final Logger LOG = LoggerFactory.getLogger(LocalThreadTransaction.class);

    /**
     * Private because every member is static.
     */
    private LocalThreadTransaction()
    {

    }

    /**
     * Each thread sees only the log it set itself; get returns null on a thread that never set
     * one.
     */
    private static ThreadLocal<TransactionLog> transactionContext = new ThreadLocal<TransactionLog>();
    /**
     * Shared by all threads and not synchronized. Observers added later are attached only to logs
     * set afterwards, never to logs already in place.
     */
    private static List<Observer> observers = new ArrayList<Observer>();

    public static TransactionLog get()
    {
        return transactionContext.get();
    }

    public static void set(TransactionLog transaction)
    {
        LOG.debug("Received a set on the new method with value: {}", (transaction == null ? "null" : "a not-null value"));
        // Observers are attached before the log becomes visible through get. A null argument
        // clears the thread's entry.
        registerObservers(transaction);
        transactionContext.set(transaction);
    }

    public static void set(com.telmerex.deployer.model.transaction.TransactionLog transaction)
    {
        LOG.debug("Received a set on the legacy method with value: {}", (transaction == null ? "null" : "a not-null value"));
        // A null legacy log leaves the thread's current log in place, unlike set(TransactionLog)
        // with null.
        if (transaction != null)
        {
            // create a new transaction and copy over the data
            TransactionLog loc = new TransactionLog(transaction.getTransactionId(), transaction.getTransactionSource());
            // Only the id, source, folder, workers and deployer transaction are carried over to
            // the new log.
            loc.setTransactionFolder(transaction.getTransactionsFolder());
            loc.setTransactionWorkers(transaction.getTransactionWorkers());
            loc.setDeployerTransaction(transaction.getDeployerTransaction());
            registerObservers(loc);
            transactionContext.set(loc);
        }
    }

    private static void registerObservers(TransactionLog transactionLog)
    {
        if (transactionLog != null)
        {
            for (Observer o : observers)
            {
                transactionLog.addObserver(o);
            }
        }
    }

    public static String getTransactionId()
    {
        if (transactionContext.get() != null)
        {
            // get is called twice, and both calls return the same log because only this thread can
            // change its own entry.
            return transactionContext.get().getTransactionId();
        }
        return null;
    }

    public static String getStorageTransactionId()
    {
        if (transactionContext.get() != null)
        {
            return transactionContext.get().getStorageTransactionId();
        }
        return null;
    }

    public static void handleCommitRollbackTransaction(String storageTransactionId)
    {
        LOG.trace("A call to handle a storage transaction being committed/rolled back was received for {}", storageTransactionId);
        TransactionLog transactionLog = get();
        // Only the id that was started clears it. If the log holds S1, a commit for S1 clears it
        // and notifies false, while a commit for S2 or null just logs a warning. With no log,
        // nothing happens.
        if (transactionLog != null && storageTransactionId != null && storageTransactionId.equals(transactionLog.getStorageTransactionId()))
        {
            LOG.debug("Removing storageTransactionId {} from the current thread.", storageTransactionId);
            transactionLog.setStorageTransactionId(null);
            transactionLog.notifyObservers(false);
        }
        else if (transactionLog != null)
        {
            LOG.warn("Could not remove the storageTransactionId {} from the current thread, because there was another storageTransactionId: {}",
                     storageTransactionId, transactionLog.getStorageTransactionId());
        }
    }

    public static void handleStartTransaction(String storageTransactionId)
    {
        LOG.trace("A call to handle a storage transaction being started was received for {}", storageTransactionId);
        TransactionLog transactionLog = get();
        // A start is accepted only when no storage id is recorded, so a second start is refused
        // and does not overwrite the first id.
        if (transactionLog != null && storageTransactionId != null && transactionLog.getStorageTransactionId() == null)
        {
            LOG.debug("Adding storageTransactionId {} to the current thread.", storageTransactionId);
            transactionLog.setStorageTransactionId(storageTransactionId);
            // Observers receive true for a start, matched by false on commit or rollback.
            transactionLog.notifyObservers(true);
        }
        else if (transactionLog != null)
        {
            LOG.warn("Could not add the storageTransactionId {} to the current thread, because there was another storageTransactionId: {}",
                     storageTransactionId, transactionLog.getStorageTransactionId());
        }
    }

    public static void addStorageTransactionObserver(Observer observer)
    {
        // Observers that are equal are added once, so adding the same observer twice still
        // attaches it once per set.
        if (!observers.contains(observer))
        {
            observers.add(observer);
        }
    }
}
