package com.telmerex.storage;

import com.telmerex.broker.StorageException;

/**
 * A DAO factory that rolls back a timed out transaction in its own way.
 */
public interface TimeoutAwareDAOFactory extends DAOFactory {

    void rollbackTimedOutTransaction(String transactionId) throws StorageException;
}
