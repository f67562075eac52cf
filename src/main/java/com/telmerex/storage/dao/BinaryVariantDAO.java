/*
 * Declares lookups of binary variants by key, publication or URL, plus store and remove. They are
 * annotated so that store and remove each name the read that fetches the same variant.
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

public interface BinaryVariantDAO extends BaseDAO {
    /**
     * The three-argument form returns one variant; the two-argument overload below, without
     * variantId, returns a list.
     */
    @ReadOperation
    BinaryVariant findByPrimaryKey(@ParameterMeta(name = "publicationId") int publicationId, int binaryId, String variantId) throws StorageException;

    @ReadOperation
    List<BinaryVariant> findByPrimaryKey(@ParameterMeta(name = "publicationId") int publicationId, int binaryId) throws StorageException;

    @ReadOperation
    List<BinaryVariant> findAll(@ParameterMeta(name = "publicationId") int publicationId) throws StorageException;

    @ReadOperation
    List<BinaryVariant> findAllVariants(@ParameterMeta(name = "publicationId") int publicationId, String url) throws StorageException;

    /**
     * Searches by URL alone, without a publicationId, and returns a list, while the overload after
     * it takes a publicationId and returns one variant.
     */
    @ReadOperation
    List<BinaryVariant> findByURL(String url) throws StorageException;

    @ReadOperation
    BinaryVariant findByURL(@ParameterMeta(name = "publicationId") int publicationId, String url) throws StorageException;

    /**
     * Its readParamTypes int, int, String fit only the three-argument findByPrimaryKey, not the
     * two-argument list overload; store is the paired write and takes the read result as its one
     * BinaryVariant.
     */
    @RemoveOperation(readOperation = "findByPrimaryKey", readParamTypes = {int.class, int.class, String.class}, neededParamNamesToRead = {"publicationId", "binaryId", "variantId"}, writeOperation = "store", writeParamTypes = BinaryVariant.class, neededParamNamesToWrite = "#readResult")
    void remove(@ParameterMeta(name = "publicationId") int publicationId, @ParameterMeta(name = "binaryId") int binariId, @ParameterMeta(name = "variantId") String variantId) throws StorageException;

    @WriteOperation(readOperation = "findByPrimaryKey", readParamTypes = {int.class, int.class, String.class}, neededParamNames = {"publicationId", "binaryId", "variantId"})
    void store(@ParameterMeta(type = ParameterType.ENTITY) BinaryVariant binaryVariant) throws StorageException;

}
