/*
 * Declares the schema repository operations: lookup by publication and schema id, removal, store
 * and update. The annotations on the three changing methods name findByPrimaryKey as the read
 * operation paired with each one, and list which parameter names feed it.
 */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.Schema;
import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.annotations.ReadOperation;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;

/**
 * SchemaDAO Interface defines content repository access operations required for
 * Schemas processing.
 *
 */
public interface SchemaDAO extends BaseDAO {

    @ReadOperation
    public Schema findByPrimaryKey(int publicationId, int schemaId) throws StorageException;

    /**
     * Removal is described as a read through findByPrimaryKey with publicationId and schemaId,
     * followed by store with the read result. The names listed here are the ParameterMeta names on
     * remove's own parameters, and readParamTypes mirrors findByPrimaryKey's two int parameters.
     */
    @RemoveOperation(readOperation = "findByPrimaryKey", readParamTypes = {
        int.class,
        int.class
    }, writeOperation = "store", writeParamTypes = {
        Schema.class
    }, neededParamNamesToRead = {
        "publicationId",
        "schemaId"
    }, neededParamNamesToWrite = {
        "#readResult"
    })
    public void remove(@ParameterMeta(name = "publicationId") int publicationId, @ParameterMeta(name = "schemaId") int schemaId) throws StorageException;

    @WriteOperation(readOperation = "findByPrimaryKey", readParamTypes = {
        int.class,
        int.class
    }, neededParamNames = {
        "publicationId",
        "schemaId"
    })
    public void store(@ParameterMeta(type = ParameterType.ENTITY) Schema schema) throws StorageException;

    @WriteOperation(readOperation = "findByPrimaryKey", readParamTypes = {
        int.class,
        int.class
    }, neededParamNames = {
        "publicationId",
        "schemaId"
    })
    public void update(@ParameterMeta(type = ParameterType.ENTITY) Schema schema) throws StorageException;

}
