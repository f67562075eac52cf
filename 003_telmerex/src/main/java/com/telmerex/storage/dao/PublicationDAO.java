/*
 * Declares storage for publications, found by id, title, key, paths, URLs, a property name and
 * value, or all at once. None of its methods carries ReadOperation. store and the entity remove
 * carry annotations that name findById with a single int key called "id".
 */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.Publication;
import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;

import java.util.List;

/**
 * DAO interface for publication data.
 */
public interface PublicationDAO extends BaseDAO
{
   	Publication findById(@ParameterMeta(name = "publicationId")  int publicationId) throws StorageException;

	/**
	 * Title, key, path, URL and property lookups return lists rather than the single Publication
	 * of findById.
	 */
	List<Publication> findByTitle(String title) throws StorageException;

	List<Publication> findByKey(String key) throws StorageException;

	List<Publication> findByPublicationPath(String path) throws StorageException;

	List<Publication> findByPublicationUrl(String url) throws StorageException;

	List<Publication> findByMultimediaPath(String path) throws StorageException;

	List<Publication> findByMultimediaUrl(String url) throws StorageException;

	List<Publication> findByProperty(String name, String value) throws StorageException;

	List<Publication> findAll() throws StorageException;

	@WriteOperation(
			readOperation = "findById",
			readParamTypes = { int.class },
			neededParamNames = { "id" }
	)
	void store(@ParameterMeta(type = ParameterType.ENTITY) Publication publication) throws StorageException;

	@RemoveOperation(
		readOperation = "findById",
		readParamTypes = { int.class },
		writeOperation = "store",
		writeParamTypes = { Publication.class },
		neededParamNamesToRead= { "id" },
		neededParamNamesToWrite = { "#readResult" }
	)
	void remove(@ParameterMeta(type = ParameterType.ENTITY) Publication publication) throws StorageException;

	/**
	 * Takes the bare id and, unlike the entity remove above it, has no RemoveOperation annotation.
	 */
	void remove(@ParameterMeta(name = "publicationId") int publicationId) throws StorageException;
}
