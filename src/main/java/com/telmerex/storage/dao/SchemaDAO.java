package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.Schema;
import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.annotations.ReadOperation;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;

import java.util.List;

/**
 * To manage CRUD operations for Schema entity.
 *
 */
public interface SchemaDAO extends BaseDAO {

	/**
	 * Finds a schema uniquely identified by publication id and schema id parameter.
	 * Found schema will be returned.
	 *
	 * @param publicationId Identifies the publication of the schema to load.
	 * @param schemaId Schema identifier.
	 * @return Schema entity.
	 * @throws StorageException encapsulate the underlying storage specific exception
	 */
	@ReadOperation
	public Schema findByPrimaryKey(int publicationId, int schemaId) throws StorageException;

	/**
	 * Finds all schemas with a particular publication id.
	 *
	 * @param publicationId Identifies the publication the list of schemas belongs to.
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 * @return A list of schema objects, never returns null but an empty list if
	 	no schemas were found.
	 */
	public List<Schema> findByPublicationId(int publicationId) throws StorageException;

	/**
	 * Finds all schemas.
	 *
	 * @return A list of schema objects.
	 * @throws StorageException encapsulate the underlying storage specific exception
	 */
	public List<Schema> findAll() throws StorageException;

    /**
     * Remove any schema entities uniquely identified by the combination of publication
     * id and schema id. If more than one storage with the same primary key is found
     * no removal is performed.
     * @param publicationId Identifies the publication to remove schema for.
     * @param schemaId Schema identifier.
     * @throws StorageException encapsulate the underlying storage specific exception
     */
    @RemoveOperation(readOperation = "findByPrimaryKey",
        readParamTypes = {int.class, int.class}, neededParamNamesToRead={"publicationId", "schemaId"},
        writeOperation = "store", writeParamTypes = Schema.class,
        neededParamNamesToWrite={"#readResult"})
    public void remove(@ParameterMeta(name="publicationId") int publicationId,
                       @ParameterMeta(name="schemaId") int schemaId)
        throws StorageException;

    /**
     * Stores the schema entity.
     *
     * @param schema To be persisted.
     * @throws StorageException encapsulate the underlying storage specific exception
     */
	@WriteOperation(readOperation="findByPrimaryKey",
        readParamTypes={int.class, int.class}, neededParamNames={"publicationId", "schemaId"})
	public void store(@ParameterMeta(type= ParameterType.ENTITY) Schema schema)
        throws StorageException;

    /**
     * Updates the schema entity.
     *
     * @param schema To be updated.
     * @throws StorageException encapsulate the underlying storage specific exception
     */
    @WriteOperation(readOperation="findByPrimaryKey",
        readParamTypes={int.class, int.class}, neededParamNames={"publicationId", "schemaId"})
	public void update(@ParameterMeta(type= ParameterType.ENTITY) Schema schema) throws StorageException;

}
