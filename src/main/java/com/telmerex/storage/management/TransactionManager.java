package com.telmerex.storage.management;

import com.telmerex.broker.StorageException;

import java.util.Map;

/**
 * Runs storage transactions across all DAO factories.
 */
public interface TransactionManager {

    void startTransaction(String transactionId) throws StorageException;

    void commitTransaction(String transactionId) throws StorageException;

    void timeoutTransaction(String transactionId) throws StorageException;

    void rollbackTransaction(String transactionId);

    boolean removeActiveTransaction(String transactionId);

    /**
     * @return the start time in ms of each active transaction, by transaction id
     */
    Map<String, Long> getActiveTransactions();
}
