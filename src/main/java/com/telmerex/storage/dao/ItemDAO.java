/*
 * Declares reads and writes of item metadata for components, templates, keywords, pages and
 * binaries within a publication. ItemTypeSelector chooses the item kind for the typed finders, and
 * page URLs can be resolved to page metadata and back. Writes and removes are annotated with the
 * read that fetches the same record. ItemMeta pairs with findByPrimaryKey and BinaryMeta with
 * findBinaryByPrimaryKey, each keyed by the names publicationId and itemId.
 */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.meta.Item;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.annotations.ReadOperation;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;

import java.util.List;

/**
 * The interface for a ItemDAO
 */
public interface ItemDAO extends BaseDAO {

    /**
     * The four findByPrimaryKey overloads add a type selector, a flag to include meta, or both;
     * readParamTypes int, int fit only this two-int form.
     */
    @ReadOperation
    ItemMeta findByPrimaryKey(@ParameterMeta(name = "publicationId") int publicationId, int componentId) throws StorageException;

    @ReadOperation
    ItemMeta findByPrimaryKey(@ParameterMeta(name = "publicationId") int publicationId, int componentId, boolean includeMeta) throws StorageException;

    @ReadOperation
    ItemMeta findByPrimaryKey(@ParameterMeta(name = "publicationId") int publicationId, int componentId, ItemTypeSelector typeSelector) throws StorageException;

    @ReadOperation
    ItemMeta findByPrimaryKey(@ParameterMeta(name = "publicationId") int publicationId, int componentId, ItemTypeSelector typeSelector, boolean includeMeta) throws StorageException;

    @ReadOperation
    List<ItemMeta> findAll(@ParameterMeta(name = "publicationId") int publicationId, ItemTypeSelector typeSelector) throws StorageException;

    /**
     * Without a publicationId the URL lookup returns a list of pages; the overload further down
     * takes a publicationId and returns one.
     */
    @ReadOperation
    List<PageMeta> findByPageURL(String pageUrl) throws StorageException;

    /**
     * Goes the other way, from a page id to its URL.
     */
    @ReadOperation
    String getPageURL(@ParameterMeta(name = "publicationId") int publicationId, int pageId) throws StorageException;

    @ReadOperation
    PageMeta findByPageURL(@ParameterMeta(name = "publicationId") int publicationId, String pageUrl) throws StorageException;

    /**
     * Unlike the other reads it returns void and declares no StorageException.
     */
    @ReadOperation
    void loadItemMetaData(ItemMeta itemMeta, boolean mapCustomMeta);

    /**
     * The remove annotation names itemId, while findByPrimaryKey calls its second parameter
     * componentId; the read result is handed to store(ItemMeta).
     */
    @RemoveOperation(readOperation = "findByPrimaryKey", readParamTypes = {int.class, int.class}, neededParamNamesToRead = {"publicationId", "itemId"}, writeOperation = "store", writeParamTypes = ItemMeta.class, neededParamNamesToWrite = "#readResult")
    void remove(@ParameterMeta(name = "publicationId") int publicationId, @ParameterMeta(name = "itemId") int itemId) throws StorageException;

    @WriteOperation(readOperation = "findByPrimaryKey", readParamTypes = {int.class, int.class}, neededParamNames = {"publicationId", "itemId"})
    void store(@ParameterMeta(type = ParameterType.ENTITY) ItemMeta itemMeta) throws StorageException;

    /**
     * This BinaryMeta overload of store names findBinaryByPrimaryKey as its read instead.
     */
    @WriteOperation(readOperation = "findBinaryByPrimaryKey", readParamTypes = {int.class, int.class}, neededParamNames = {"publicationId", "itemId"})
    void store(@ParameterMeta(type = ParameterType.ENTITY) BinaryMeta binaryMeta) throws StorageException;

    @ReadOperation
    BinaryMeta findBinaryByPrimaryKey(@ParameterMeta(name = "publicationId") int publicationId, int binaryId) throws StorageException;

    @ReadOperation
    BinaryMeta findBinaryByPrimaryKey(@ParameterMeta(name = "publicationId") int publicationId, int binaryId, boolean includeMeta) throws StorageException;

    /**
     * binaryId carries the meta name itemId, matching neededParamNamesToRead, and the paired write
     * is the BinaryMeta store.
     */
    @RemoveOperation(readOperation = "findBinaryByPrimaryKey", readParamTypes = {int.class, int.class}, neededParamNamesToRead = {"publicationId", "itemId"}, writeOperation = "store", writeParamTypes = BinaryMeta.class, neededParamNamesToWrite = "#readResult")
    void removeBinary(@ParameterMeta(name = "publicationId") int publicationId, @ParameterMeta(name = "itemId") int binaryId) throws StorageException;

    /**
     * Set all custom meta for an item(component, binary, etc...)
     */
    void setFullCustomMeta(Item item) throws StorageException;
}
