/*
 * Keeps the storage id, type mapping and storage type that a BaseDAO reports; the constructor sets
 * them and the getters return them as given, with no checks, so a null argument comes back as
 * null.
 */
package com.telmerex.storage.dao;

public abstract class AbstractBaseDAO implements BaseDAO {

    public AbstractBaseDAO(String storageId, String typeMapping, String storageType) {
        this.storageId = storageId;
        // The type mapping is kept in storageName, which is the field getTypeMapping reads.
        this.storageName = typeMapping;
        this.storageType = storageType;
    }

    /**
     * @see com.telmerex.storage.dao.BaseDAO#getStorageType()
     */
    public String getStorageType() {
        return storageType;
    }

    /**
     * @see com.telmerex.storage.dao.BaseDAO#getStorageId()
     */
    public String getStorageId() {
        return storageId;
    }

    /**
     * @see com.telmerex.storage.dao.BaseDAO#getTypeMapping()
     */
    public String getTypeMapping() {
        return storageName;
    }

    protected String storageId;
    protected String storageName;
    private String storageType;
}
