/*
 * Declares storage for schemas identified by publication id and schema id. remove, store and
 * update each name findByPrimaryKey with that pair as their read. store and update carry identical
 * annotations, and remove passes "#readResult" to store.
 */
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
 * DAO interface for schema data.
 */
public interface SchemaDAO extends BaseDAO
{
	@ReadOperation
	Schema findByPrimaryKey(@ParameterMeta(name = "publicationId") int publicationId, int schemaId) throws StorageException;

	/**
	 * These two list queries carry no ReadOperation annotation, unlike findByPrimaryKey above.
	 */
	List<Schema> findByPublicationId(int publicationId) throws StorageException;

	List<Schema> findAll() throws StorageException;

	@RemoveOperation(
		readOperation = "findByPrimaryKey",
		readParamTypes = { int.class, int.class },
		writeOperation = "store",
		writeParamTypes = { Schema.class },
		neededParamNamesToRead = { "publicationId", "schemaId" },
		neededParamNamesToWrite = { "#readResult" }
	)
	void remove(@ParameterMeta(name = "publicationId") int publicationId, @ParameterMeta(name = "schemaId") int schemaId) throws StorageException;

	@WriteOperation(
		readOperation = "findByPrimaryKey",
		readParamTypes = { int.class, int.class },
		neededParamNames = { "publicationId", "schemaId" }
	)
	void store(@ParameterMeta(type = ParameterType.ENTITY) Schema schema) throws StorageException;

	/**
	 * Shares the exact annotation of store, so in this interface the two differ only by method
	 * name.
	 */
	@WriteOperation(
		readOperation = "findByPrimaryKey",
		readParamTypes = { int.class, int.class },
		neededParamNames = { "publicationId", "schemaId" }
	)
	void update(@ParameterMeta(type = ParameterType.ENTITY) Schema schema) throws StorageException;
}
