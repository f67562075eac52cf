/*
 * Declares how one storage hands out DAOs by type mapping name, either on their own or bound to a
 * transaction the caller names with a string id, and adds configuration and shutdown hooks.
 */
package com.telmerex.storage;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.storage.dao.BaseDAO;

/**
 * Factory handing out the DAOs of one storage, by type mapping name and optionally within a transaction.
 */
public interface DAOFactory extends Configurable
{
    public String getStorageId();

    public BaseDAO getDAOForTypeMapping(String typeMappingName) throws StorageException;

    /**
     * Takes the same transactionId string that startTransaction, commitTransaction and
     * rollbackTransaction accept, so that one id names one transaction across these calls.
     */
    public BaseDAO getDAOForTypeMappingInTransaction(String typeMappingName, String transactionId)
            throws StorageException;

    public void startTransaction(String transactionId) throws StorageException;

    public void commitTransaction(String transactionId) throws StorageException;

    public void rollbackTransaction(String transactionId) throws StorageException;

    public void configureBundle(Configuration storageConfig) throws ConfigurationException;

    public void shutdownFactory();
}
