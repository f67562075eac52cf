package com.telmerex.broker.meta.custom;

import com.telmerex.broker.StorageException;
import com.telmerex.meta.CustomMeta;

import java.util.List;

/**
 * Stores and retrieves custom meta objects.
 *
 *@deprecated
*/
@Deprecated
public interface CustomMetaHome
{
    /**
     * Retrieves the custom meta for a specific item, version and publication id.
     * <br>
     * @param publicationId the publication id of the item
     * @param typeId the type id of the item
     * @param itemId the unique id of the item
     * @param version the version of the item
     * @return the custom meta of the item
     * @throws StorageException if anything goes wrong
     */
    public CustomMeta findByPrimaryKey(int publicationId, int typeId, int itemId, int version) throws StorageException;

    /**
     * Creates new custom meta for a specific item and publication id.
     * <br>
     * @param publicationId the publication id of the item
     * @param typeId the type id of the item
     * @param itemId the unique id of the item
     * @param customMeta the customMeta value object to create
     * @throws StorageException if anything goes wrong
     */
    public void create(int publicationId, int typeId, int itemId, CustomMeta customMeta) throws StorageException;

    /**
     * Stores custom meta for a specific item and publication id.
     * @param publicationId the publication id of the item
     * @param typeId the type id of the item
     * @param itemId the unique id of the item
     * @param customMeta the value object to store
     * @throws StorageException if anything goes wrong
     */
    public void store(int publicationId, int typeId, int itemId, CustomMeta customMeta) throws StorageException;

    /**
     * Updates custom meta related to a specific item and publication id.
     * <br>
     * @param publicationId the publication id of the item
     * @param typeId the type id of the item
     * @param itemId the unique id of the item
     * @param customMeta the value object to update
     * @throws StorageException if anything goes wrong
     */
    public void update(int publicationId, int typeId, int itemId, CustomMeta customMeta) throws StorageException;

    /**
     * Removes the custom meta related to a specific item and publication id.
     * <br>
     * @param publicationId the publication id of the item
     * @param typeId the type id of the item
     * @param itemId the unique id of the item
     * @throws StorageException if anything goes wrong
     */
    public void remove(int publicationId, int typeId, int itemId) throws StorageException;

    /**
     * @param publicationId    The Publication ID
     * @param queryString     The query to be applied
     * @return the results of the query
     * @throws StorageException If anything goes wrong
     */
    public List query(int publicationId, String queryString) throws StorageException;

}
