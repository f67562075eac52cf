package com.telmerex.storage.dao;

/**
 * Every DAO exposes a binding name, storage id, type mapping and storage type. AbstractBaseDAO
 * supplies all of them except getBindingName.
 */
public interface BaseDAO {

    /**
     * Get the binding name of this DAO.
     * @return The name of the binder.
     */
    public String getBindingName();

    /**
     * Get the internal storage id.
     * @return The storage id.
     */
    public String getStorageId();

    /**
     * Get the uniq type mapping id.
     * @return The type mapping id.
     */
    public String getTypeMapping();

    /**
     * Get the type of the DAO when storage type is requested.
     * @return The storage type.
     */
    public String getStorageType();

}
