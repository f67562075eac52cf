/*
 * Declares storage for binary variants, keyed by publication id, binary id and variant id, with
 * extra lookups by URL. A full key gives one variant and a partial key gives a list. The remove
 * and store annotations name findByPrimaryKey as the read paired with each change, and
 * ParameterMeta ties parameters to the names listed there.
 */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.annotations.ReadOperation;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;

import java.util.List;

/**
 * DAO interface for binary variant data.
 */
public interface BinaryVariantDAO extends BaseDAO
{
	@ReadOperation
	BinaryVariant findByPrimaryKey(@ParameterMeta(name = "publicationId") int pubId,
								   int binaryId,
								   String variantId) throws StorageException;

	/**
	 * Without the variant id the lookup covers every variant of one binary, so this overload
	 * returns a list.
	 */
	@ReadOperation
	List<BinaryVariant> findByPrimaryKey(@ParameterMeta(name = "publicationId") int pubId,
										 int binaryId) throws StorageException;

	@ReadOperation
	List<BinaryVariant> findAll(@ParameterMeta(name = "publicationId") int pubId) throws StorageException;

	@ReadOperation
	List<BinaryVariant> findAllVariants(@ParameterMeta(name = "publicationId") int pubId, String variantId) throws StorageException;

	/**
	 * Takes only the URL and returns a list, while the overload below also takes a publication id
	 * and returns a single variant.
	 */
	@ReadOperation
	List<BinaryVariant> findByURL(String binaryURL) throws StorageException;

	@ReadOperation
	BinaryVariant findByURL(@ParameterMeta(name = "publicationId") int pubId, String binaryURL) throws StorageException;

	/**
	 * "#readResult" makes the variant found by the read the only argument for store, whose
	 * writeParamTypes entry is BinaryVariant.class.
	 */
	@RemoveOperation(
		readOperation = "findByPrimaryKey",
		readParamTypes = { int.class, int.class, int.class, String.class },
		writeOperation = "store",
		writeParamTypes = { BinaryVariant.class },
		neededParamNamesToRead = { "namespaceId", "publicationId", "binaryId", "variantId" },
		neededParamNamesToWrite = { "#readResult" }
	)
	void remove(@ParameterMeta(name = "publicationId") int pubId,
				@ParameterMeta(name = "binaryId") int binaryId,
				@ParameterMeta(name = "variantId") String variantId) throws StorageException;

	@WriteOperation(
		readOperation = "findByPrimaryKey",
		readParamTypes = { int.class, int.class, String.class },
		neededParamNames = { "publicationId", "binaryId", "variantId" }
	)
	void store(@ParameterMeta(type = ParameterType.ENTITY) BinaryVariant binaryVariant) throws StorageException;

}
