package com.telmerex.storage.extension.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.annotations.ReadOperation;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.extension.model.ExtensionData;

import java.util.List;

/**
 * Specification of the DAO class allowing to read/write/remove ExtensionData objects.
 */
public interface ExtensionDataDAO extends BaseDAO {

    /**
     * Holds the simple class name, "ExtensionData", computed once when the interface initialises,
     * so it follows the model class if that is renamed. Like every interface field it is
     * implicitly public static final and is shared by all implementations.
     */
    String EXTENSION_DATA = ExtensionData.class.getSimpleName();

    /**
     * Stores ExtensionData into storage.
     *
     * @param extensionData ExtensionData to be persisted.
     * @return Persisted state of ExtensionData.
     * @throws StorageException Storage error occurred.
     */
    @WriteOperation(readOperation = "findByPrimaryKey", readParamTypes = { int.class, String.class },
            neededParamNames = { "publicationId", "objectKey" })
    ExtensionData store(@ParameterMeta(type = ParameterType.ENTITY) ExtensionData extensionData) throws StorageException;

    /**
     * Retrieves the ExtensionData persisted in storage by publicationId and objectKey.
     *
     * @param publicationId Id of the publication that ExtensionData belongs to.
     * @param objectKey Key of the item that this ExtensionData belongs to.
     * @return ExtensionData retrieved from storage or {@code null} if ExtensionData was not found.
     * @throws StorageException Storage error occurred.
     */
    @ReadOperation
    ExtensionData findByPrimaryKey(@ParameterMeta(name = "publicationId") int publicationId, String objectKey) throws StorageException;

    /**
     * Retrieves the collection of ExtensionData persisted in storage by publication Id.
     *
     * @param publicationId Id of the publication that all ExtensionData belongs to.
     * @return List of found ExtensionData objects.
     * @throws StorageException Storage operation error occurred.
     */
    List<ExtensionData> findByPublication(int publicationId) throws StorageException;

    /**
     * Retrieves the collection of ExtensionData persisted in storage by publication Id and object type.
     *
     * @param publicationId Id of the publication that all ExtensionData belongs to.
     * @param objectType Prefix of the object keys to match.
     * @return List of found ExtensionData objects.
     * @throws StorageException Storage operation error occurred.
     */
    List<ExtensionData> findByPublicationAndObjectType(int publicationId, String objectType) throws StorageException;

    /**
     * Removes the provided ExtensionData entity from storage.
     *
     * @param extensionData ExtensionData to be removed from storage.
     * @throws StorageException Storage error occurred.
     */
    @RemoveOperation(readOperation = "findByPrimaryKey", readParamTypes = { int.class, String.class },
            writeOperation = "store", writeParamTypes = { ExtensionData.class },
            neededParamNamesToRead = { "publicationId", "objectKey" }, neededParamNamesToWrite = { "#readResult" })
    void remove(@ParameterMeta(type = ParameterType.ENTITY) ExtensionData extensionData) throws StorageException;
}
