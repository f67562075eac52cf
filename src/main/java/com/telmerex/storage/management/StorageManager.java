/*
 * Declares how callers obtain DAOs. A DAO can be looked up by type mapping alone for the default
 * storage, by publication and type mapping with an optional item extension, or by storage id. Each
 * kind of lookup also has a form bound to a transaction id. Most lookups come in pairs that take
 * the mapping either as an enum or as a string.
 */
package com.telmerex.storage.management;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.DAOFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BaseDAO;

/**
 * Hands out the DAOs of the configured storages by publication, type mapping, item extension and transaction.
 */
public interface StorageManager {

    BaseDAO getDefaultDAO(StorageTypeMapping typeMapping) throws StorageException;

    BaseDAO getDefaultDAO(String typeMapping) throws StorageException;

    BaseDAO getDAO(int publicationId, StorageTypeMapping typeMapping) throws StorageException;

    BaseDAO getDAO(int publicationId, String typeMapping) throws StorageException;

    BaseDAO getDAO(int publicationId, StorageTypeMapping typeMapping, String itemExtension) throws StorageException;

    /**
     * Unlike the enum overload with an item extension, this string form also takes a transaction
     * id.
     */
    BaseDAO getDAO(int publicationId, String typeMapping, String itemExtension, String transactionId) throws StorageException;

    BaseDAO getDAOForTransaction(int publicationId, StorageTypeMapping typeMapping, String transactionId) throws StorageException;

    BaseDAO getDAOForTransaction(int publicationId, String typeMapping, String transactionId) throws StorageException;

    BaseDAO getDAOForTransaction(int publicationId, StorageTypeMapping typeMapping, String itemExtension, String transactionId)
            throws StorageException;

    BaseDAO getDAOForTransaction(int publicationId, String typeMapping, String itemExtension, String transactionId)
            throws StorageException;

    BaseDAO getDAOForStorageId(String storageId, StorageTypeMapping typeMapping) throws StorageException;

    BaseDAO getDAOForStorageId(String storageId, String typeMapping) throws StorageException;

    BaseDAO getDAOForStorageIdAndTransaction(String storageId, StorageTypeMapping typeMapping, String transactionId)
            throws StorageException;

    BaseDAO getDAOForStorageIdAndTransaction(String storageId, String typeMapping, String transactionId) throws StorageException;

    /**
     * Returns the factory behind a storage rather than one of its DAOs.
     */
    DAOFactory getDAOFactoryForStorageId(String storageId) throws StorageException;
}
