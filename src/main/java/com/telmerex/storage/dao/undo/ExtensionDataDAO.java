/*
 * Declares storage for ExtensionData records, keyed by publication ID and object key, with lookups
 * by publication and by publication plus object type. The annotations on store and remove name
 * findByPrimaryKey as their read operation and list which entity values supply its int and String
 * arguments.
 */
package com.telmerex.storage.dao.undo;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.annotations.ReadOperation;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.model.undo.ExtensionData;

import java.util.List;

public interface ExtensionDataDAO extends BaseDAO
{
	/**
	 * The entity's publicationId and objectKey map, in that order, to findByPrimaryKey's int and
	 * String parameters.
	 */
	@WriteOperation(readOperation = "findByPrimaryKey", readParamTypes = {int.class, String.class}, neededParamNames = {"publicationId", "objectKey"})
    public ExtensionData store(@ParameterMeta(type=ParameterType.ENTITY) ExtensionData extensionData) throws StorageException;

	@ReadOperation
    public ExtensionData findByPrimaryKey( @ParameterMeta(name="publicationId") int publicationId, String objectKey ) throws StorageException;
	
	public List<ExtensionData> findByPublication( int publicationId ) throws StorageException;
	
	public List<ExtensionData> findByPublicationAndObjectType( int publicationId, String objectType ) throws StorageException;
	
	/**
	 * Removal names findByPrimaryKey as its read and store as its write, and gives the read's
	 * result as store's only argument.
	 */
	@RemoveOperation(
			readOperation = "findByPrimaryKey", 
			readParamTypes = {int.class, String.class}, 
			writeOperation = "store", 
			writeParamTypes = ExtensionData.class,
			neededParamNamesToRead = {"publicationId", "objectKey"},
			neededParamNamesToWrite = {"#readResult"})
    public void remove(@ParameterMeta(type=ParameterType.ENTITY) ExtensionData extensionData) throws StorageException;
}
