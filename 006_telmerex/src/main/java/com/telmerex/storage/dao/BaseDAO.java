package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;

/**
 * Every DAO reports its binding and storage; namespace lookups throw StorageException when an id
 * cannot be resolved.
 */
public interface BaseDAO {

    /**
     * Binding name
     *
     * @return string value
     */
    public String getBindingName();

    /**
     * Storage id of the binding.
     *
     * @return storage id
     */
    public String getStorageId();

    public String getTypeMapping();

    public String getStorageType();

    /**
     * Get base publication namespace id
     *
     * @return int
     * @throws StorageException
     */
    public int getBaseNamespaceId() throws StorageException;

    /**
     * Get internal publication namespace id for virtual publication
     *
     * @param publicationId publication id
     * @return int
     * @throws StorageException in case of errors occurring during resolving
     */
    public int getInternalNamespaceId(int publicationId) throws StorageException;

}
