/*
 * Declares reads, writes and removal of binary content keyed by publication, binary and variant.
 * Annotations tie each write or removal back to the read that fetches the same record. The write
 * and remove annotations spell out that read's parameter types and the parameter names needed to
 * call it. Remove also names create as its write counterpart.
 */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.BinaryContent;
import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.annotations.ReadOperation;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;

import java.util.Collection;

public interface BinaryContentDAO extends BaseDAO {
    @ReadOperation
    BinaryContent findByPrimaryKey(@ParameterMeta(name = "publicationId") int publicationId, int binaryId, String variantId) throws StorageException;

    @ReadOperation
    Collection<BinaryContent> findAll(@ParameterMeta(name = "publicationId") int publicationId) throws StorageException;

    /**
     * readParamTypes int, int, String pick the findByPrimaryKey signature; publicationId, binaryId
     * and variantId are not parameters of this method, which takes only the entity and the path.
     */
    @WriteOperation(readOperation = "findByPrimaryKey", readParamTypes = {int.class, int.class, String.class}, neededParamNames = {"publicationId", "binaryId", "variantId"})
    void create(@ParameterMeta(type = ParameterType.ENTITY) BinaryContent binaryContent, String relativePath) throws StorageException;

    @WriteOperation(readOperation = "findByPrimaryKey", readParamTypes = {int.class, int.class, String.class}, neededParamNames = {"publicationId", "binaryId", "variantId"})
    void update(@ParameterMeta(type = ParameterType.ENTITY) BinaryContent binaryContent, String oldRelativePath, String relativePath) throws StorageException;

    /**
     * The Java parameter binariId carries the meta name binaryId, which is the name
     * neededParamNamesToRead lists; create is given the read result and relativePath.
     */
    @RemoveOperation(readOperation = "findByPrimaryKey", readParamTypes = {int.class, int.class, String.class}, neededParamNamesToRead = {"publicationId", "binaryId", "variantId"}, writeOperation = "create", writeParamTypes = {BinaryContent.class, String.class}, neededParamNamesToWrite = {"#readResult", "relativePath"})
    void remove(@ParameterMeta(name = "publicationId") int publicationId, @ParameterMeta(name = "binaryId") int binariId, @ParameterMeta(name = "variantId") String variantId, @ParameterMeta(name = "relativePath") String relativePath) throws StorageException;

}
