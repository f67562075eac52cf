/*
 * Coordinates one transaction id across every DAOFactory in the shared DAO_FACTORY_REGISTRY
 * registry. Start begins the transaction on each factory, commit commits each in turn and rolls
 * all back if one fails, and rollback or timeout roll each back. activeTransactions records live
 * ids with their start time, and commit, rollback and timeout each remove the id first, so for a
 * given id only the first of them does the work. The cache is invalidated only after a fully
 * successful commit.
 */
package com.telmerex.storage.management;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.DAOFactory;
import com.telmerex.storage.TimeoutAwareDAOFactory;
import com.telmerex.storage.services.LocalThreadTransaction;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A cross file system transaction manager.  This manages calling operations on all the underlying
 * DAO Factories to create transactions.  Attempts to start a transaction on all the stores - as soon as
 * one abort it will cause all the other transactions to rollback.
 */
@Component("TransactionManagerImpl")
public class TransactionManagerImpl implements TransactionManager {

    private static final Logger LOG = LoggerFactory.getLogger(TransactionManagerImpl.class);

    /**
     * Passed to doRollback to choose between the ordinary rollback call and the timeout-aware one
     * on TimeoutAwareDAOFactory instances.
     */
    private static final boolean NON_TIMEDOUT_ROLLBACK = false;
    private static final boolean TIMEOUT_ROLLBACK = true;

    @Autowired
    private StorageRegistryFactory registryFactory;
    @Autowired
    private CacheManager cacheManager;

    /**
     * Maps each transaction id to its start time in epoch milliseconds; it is concurrent so that
     * the atomic remove decides which caller finishes a transaction.
     */
    private Map<String, Long> activeTransactions = new ConcurrentHashMap<>();
    private StorageRegistry<DAOFactory> daoFactories;

    @PostConstruct
    public void initialize() {
        // This is the same registry instance StorageManagerImpl uses, because
        // StorageRegistryFactory returns one registry per name.
        daoFactories = registryFactory.getRegistry("DAO_FACTORY_REGISTRY");
    }

    @Override
    public void startTransaction(String transactionId) throws StorageException {
        LOG.info("Starting storage transaction: {}", transactionId);
        // The id is recorded before the factories are started, so a timeout or rollback can still
        // find it if a factory throws partway through the loop.
        activeTransactions.put(transactionId, System.currentTimeMillis());
        for (DAOFactory factory : daoFactories.values()) {
            factory.startTransaction(transactionId);
        }
        LocalThreadTransaction.handleStartTransaction(transactionId);
    }

    @Override
    public void commitTransaction(String transactionId) throws StorageException {
        LOG.info("Committing storage transaction: {}", transactionId);
        // Removing first means a second commit of the same id, or a commit after rollback or
        // timeout, throws below instead of committing again.
        boolean activeTransaction = removeActiveTransaction(transactionId);
        if (activeTransaction) {
            for (DAOFactory factory : daoFactories.values()) {
                try {
                    factory.commitTransaction(transactionId);
                } catch (Throwable t) {
                    LOG.info("Commit failed: {}", t.getMessage());
                    doRollback(transactionId, NON_TIMEDOUT_ROLLBACK);
                    throw new StorageException(
                            "Commit failed for transaction " + transactionId + " because of " + t.getMessage(), t);
                }
            }
            // commit succeeded
            cacheManager.invalidateCache(transactionId);
            LocalThreadTransaction.handleCommitRollbackTransaction(transactionId);
        } else {
            throw new StorageException("There was no longer an active transaction for: " + transactionId);
        }
    }

    @Override
    public void timeoutTransaction(String transactionId) throws StorageException {
        // Uses the timeout variant of rollback, and unlike rollbackTransaction it does not notify
        // LocalThreadTransaction.
        boolean activeTransaction = removeActiveTransaction(transactionId);
        LOG.info("Rolling back timed out storage transaction: {}", transactionId);
        if (activeTransaction) {
            doRollback(transactionId, TIMEOUT_ROLLBACK);
        } else {
            LOG.info("Transaction: {} was no longer or active or already rolled back", transactionId);
        }
    }

    @Override
    public void rollbackTransaction(String transactionId) {
        boolean activeTransaction = removeActiveTransaction(transactionId);
        LOG.info("Rolling back storage transaction: {}", transactionId);
        if (activeTransaction) {
            // Rollback failures are logged and not thrown, so this method does not report them to
            // its caller.
            try {
                doRollback(transactionId, NON_TIMEDOUT_ROLLBACK);
            } catch (StorageException e) {
                LOG.error("Unable to cleanly rollback transaction", e);
            }
            LocalThreadTransaction.handleCommitRollbackTransaction(transactionId);
        } else {
            LOG.info("Transaction: {} was no longer or active or already rolled back", transactionId);
        }
    }

    private void doRollback(String transactionId, boolean timedout) throws StorageException {
        // Every factory gets a rollback attempt; errors from one are logged and the loop
        // continues, so one failing store does not stop the others from rolling back.
        for (DAOFactory factory : daoFactories.values()) {
            try {
                if (timedout && factory instanceof TimeoutAwareDAOFactory) {
                    ((TimeoutAwareDAOFactory) factory).rollbackTimedOutTransaction(transactionId);
                } else {
                    factory.rollbackTransaction(transactionId);
                }
            } catch (StorageException e) {
                LOG.error("Unable to rollback the transaction for: " + transactionId, e);
            } catch (Throwable e) {
                LOG.error("Unknown error rolling back transaction: {} with message: {}",
                        transactionId,
                        e.getMessage());
            }
        }
    }

    @Override
    public boolean removeActiveTransaction(String transactionId) {
        // ConcurrentHashMap.remove is atomic, so only one caller gets true for a recorded id.
        return activeTransactions.remove(transactionId) != null;
    }

    @Override
    public Map<String, Long> getActiveTransactions() {
        // Returns the live map, not a copy, so callers see later changes, and any change they make
        // affects this manager.
        return activeTransactions;
    }
}
