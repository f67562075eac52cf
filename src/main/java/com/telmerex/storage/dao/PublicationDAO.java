package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.Publication;
import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;

import java.util.List;

/**
 * Provides data access operations for persistent publications.
 *
 * @see Publication
 */
public interface PublicationDAO extends BaseDAO {
	/**
	 * Finds a publication based on its identifier, returns null if no
	 * publication was found.
	 *
	 * @param id Primary key of a publication the find is based on
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 * @return The {@link Publication} identified by provided primary key
	 *         or null if no publication was found
	 */
	Publication findById(int id) throws StorageException;

    /**
     * Finds a list of publications based on its title.
     * Multiple Publications with the same title are allowed.
     * For example multiple Snapshots of the same Publication.
     *
     * @param title Title of the searched for publication
     * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
     * @return The publications with the provided title
     */
    List<Publication> findByTitle(String title) throws StorageException;

    /**
	 * Finds publications based on the value of their key.
	 * Multiple Publications with the same key are allowed.
	 * For example multiple Snapshots of the same Publication.
	 * @param key The key of the searched for publication
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 * @return The Publications identified by provided key
	 */
	List<Publication> findByKey(String key) throws StorageException;

	/**
	 * Finds publications based on the value of their publication path as provided by the PublicationPath property.
     * Multiple Publications with the same publicationPath are allowed.
     * For example multiple Snapshots of the same Publication.
	 * @param publicationPath The publication path of the searched for publication
	 * @return The publications identified by provided publication path
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	List<Publication> findByPublicationPath(String publicationPath) throws StorageException;

	/**
	 * Finds publications based on the value of their publication url as provided by the PublicationUrl property.
     * Multiple Publications with the same publication url are allowed.
     * For example multiple Snapshots of the same Publication.
	 * @param publicationUrl The publication url of the searched for publication
	 * @return The publications identified by provided publication url
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	List<Publication> findByPublicationUrl(String publicationUrl) throws StorageException;

	/**
	 * Finds publications based on the value of their multimedia path as provided by
	 * the MultimediaPath property.
     * Multiple Publications with the same path are allowed.
     * For example multiple Snapshots of the same Publication.
     *
	 * @param multimediaPath The multimedia path of the publication the find is based on
	 * @return The publications identified by provided multimedia path
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	List<Publication> findByMultimediaPath(String multimediaPath) throws StorageException;

	/**
	 * Finds publications based on the value of their multimedia url as provided by the MultimediaUrl property.
	 * @param multimediaUrl The multimedia url of the searched for publication
	 * @return The publications identified by provided multimedia url
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	List<Publication> findByMultimediaUrl(String multimediaUrl) throws StorageException;

	/**
	 * Finds publications based on the value of one of their properties.
	 * @param property     The publication's property's name
	 * @param propertyValue The publication's property's value
	 * @return The publications identified by provided property
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	List<Publication> findByProperty(String property, String propertyValue) throws StorageException;

	/**
	 * Finds all publications
	 *
	 * @return A list of publications
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	List<Publication> findAll() throws StorageException;

	/**
	 * Create or update a publication depending on whether the publication
	 * exists in the database.
	 *
	 * @param publication Publication to be simply persisted
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	@WriteOperation(readOperation = "findById", readParamTypes = int.class, neededParamNames = "id")
	void store(@ParameterMeta(type = ParameterType.ENTITY) Publication publication) throws StorageException;

	/**
	 * Deletes a publication from the database.
	 * Removing a publication that does not exist results in a no-op.
	 *
	 * @param publication {@link Publication} publication entity to be deleted
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	@RemoveOperation(readOperation = "findById", readParamTypes = int.class,
		writeOperation = "store", writeParamTypes = Publication.class,
		neededParamNamesToRead = "id", neededParamNamesToWrite = "#readResult")
	void remove(@ParameterMeta(type = ParameterType.ENTITY) Publication publication) throws StorageException;

	/**
	 * Deletes a publication based on its id.
	 * Removing a publication that does not exist results in no-op.
	 *
	 * @param id Primary key of a publication to be removed
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	void remove(int id) throws StorageException;

}
