package com.telmerex.storage;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.storage.dao.BaseDAO;

/**
 * Each DAO Factory represents a storage location.
 */
public interface DAOFactory extends Configurable {
    /**
     * Used to get the name of the storage that this factory talks to.
     *
     * @return the name of the storage that this factory talks to.
     */
    String getStorageId();

    /**
     * Used to create a DAO for a particular type mapping.
     *
     * @param <T>         The DAO class type
     * @param typeMapping The type mapping to create the DAO for.
     * @return the newly instantiated DAO.
     * @throws StorageException If the type mapping cannot be mapped to a DAO
     */
    <T extends BaseDAO> T getDAOForTypeMapping(String typeMapping) throws StorageException;

    /**
     * Used to create a DAO for a particular type mapping.
     *
     * @param typeMapping The type mapping to create the DAO for.
     * @param transactionName The name of the transaction id that this DAO should participate in.
     * @return the newly instantiated DAO.
     * @throws StorageException If the type mapping cannot be mapped to a DAO
     */
    BaseDAO getDAOForTypeMappingInTransaction(String typeMapping, String transactionName) throws StorageException;

    /**
     * Used to start a transaction if any of the DAOs that this manages support them.
     *
     * @param transactionName The name of a transaction to participate in.
     * @throws StorageException If the transaction could not be started.
     */
    void startTransaction(String transactionName) throws StorageException;

    /**
     * Used to commit all work done in the transaction
     *
     * @param transactionName The name of the transaction to commit.
     * @throws StorageException If the commit fails.
     */
    void commitTransaction(String transactionName) throws StorageException;

    /**
     * Used to rollback all work done by children in the transaction .
     *
     * @param transactionName The name of the transaction to rollback.
     * @throws StorageException If the rollback fails.
     */
    void rollbackTransaction(String transactionName) throws StorageException;

    /**
     * Used to configure this DAO from the configuration bundle copy.
     *
     * @param configuration The Configuration of a particular storage area.
     * @throws com.telmerex.configuration.ConfigurationException
     */
    void configureBundle(Configuration configuration) throws ConfigurationException;

    /**
     * Shuts down the DAO Factory.
     */
    void shutdownFactory();
}
