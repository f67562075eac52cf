/*
 * Declares storage of page content as CharacterData keyed by publication and id, with a relative
 * path on create, update and remove. create and update both name findByPrimaryKey as their read.
 * remove names it too and lists create as its write, given the read result and relativePath.
 */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.data.CharacterData;
import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.annotations.ReadOperation;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;

import java.util.Collection;

public interface PageDAO extends BaseDAO {
    @ReadOperation
    CharacterData findByPrimaryKey(@ParameterMeta(name = "publicationId") int publicationId, int id) throws StorageException;

    @ReadOperation
    Collection<CharacterData> findAll(@ParameterMeta(name = "publicationId") int publicationId) throws StorageException;

    @WriteOperation(readOperation = "findByPrimaryKey", readParamTypes = {int.class, int.class}, neededParamNames = {"publicationId", "id"})
    void create(@ParameterMeta(type = ParameterType.ENTITY) CharacterData characterData, String relativePath) throws StorageException;

    /**
     * update takes both the old and the new relative path.
     */
    @WriteOperation(readOperation = "findByPrimaryKey", readParamTypes = {int.class, int.class}, neededParamNames = {"publicationId", "id"})
    void update(@ParameterMeta(type = ParameterType.ENTITY) CharacterData characterData, String oldRelativePath, String relativePath) throws StorageException;

    /**
     * relativePath has a meta name here because neededParamNamesToWrite lists it beside
     * #readResult for create.
     */
    @RemoveOperation(readOperation = "findByPrimaryKey", readParamTypes = {int.class, int.class}, neededParamNamesToRead = {"publicationId", "id"}, writeOperation = "create", writeParamTypes = {CharacterData.class, String.class}, neededParamNamesToWrite = {"#readResult", "relativePath"})
    void remove(@ParameterMeta(name = "publicationId") int publicationId, @ParameterMeta(name = "id") int id, @ParameterMeta(name = "relativePath") String relativePath) throws StorageException;
}
