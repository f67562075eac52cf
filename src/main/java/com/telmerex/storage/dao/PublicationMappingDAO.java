package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.PublicationMapping;

import java.util.List;

/**
 * Data access for PublicationMapping entities. Unlike the other DAOs here, it does not extend
 * BaseDAO and carries no read, write or remove annotations, so code that works through BaseDAO or
 * those annotations does not reach it. One mapping key can hold several mappings, told apart by
 * real publication id. A lookup by key returns a list, empty when nothing matches. A lookup by key
 * and id, or by primary key, returns one mapping or null. remove(String) drops every mapping under
 * the key.
 */
public interface PublicationMappingDAO {


    /**
     * Stores a PublicationMapping.
     * This method is called when the PublicationMapping needs to be saved,
     * the PublicationMapping is stored in the first parameter.
     * Should return the stored PublicationMapping object.
     *
     * @param publicationMapping The PublicationMapping to save
     * @return The updated PublicationMapping
     * @throws StorageException Storage specific exception.
     */
    PublicationMapping store(PublicationMapping publicationMapping) throws StorageException;

	/**
	 * Returns a PublicationMapping.
	 *
	 * @param id The primary key that should be used to search the PublicationMapping
	 * @return PublicationMapping, null if not found.
	 * @throws StorageException Storage specific exception.
	 */
	PublicationMapping findByPrimaryKey(int id) throws StorageException;

	/**
	 * Returns a List of PublicationMapping objects.
	 *
	 * @param mappingKey Key that is used to search the mapping
	 * @return a List of PublicationMapping objects, empty list if none found.
	 * @throws StorageException Storage specific exception.
	 */
	List<PublicationMapping> findByMappingKey(String mappingKey) throws StorageException;

	/**
	 * Returns a single PublicationMapping object.
	 *
	 * @param mappingKey Key that is used to search the mapping.
	 * @param realPublicationId Identifier of the real publication that is used to search the mapping.
	 * @return a single PublicationMapping object, null if not found.
	 * @throws StorageException Storage specific exception.
	 */
	PublicationMapping findByMappingKeyAndRealPublicationId(String mappingKey, int realPublicationId) throws StorageException;

	/**
	 * Updates a mapping, the mapping is provided in the parameter.
	 *
	 * @param publicationMapping The new values that the changes should be applied on
	 * @return The updated PublicationMapping
	 * @throws StorageException Storage specific exception.
	 */
	PublicationMapping update(PublicationMapping publicationMapping) throws StorageException;

	/**
	 * Removes all mappings by mapping key.
	 *
	 * @param mappingKey The key that should be used as a mapping key to remove by
	 * @throws StorageException Storage specific exception.
	 */
	void remove(String mappingKey) throws StorageException;

    /**
     * Removes single mapping by primary key
     *
     * @param id The primary key that should be used to remove by
     * @throws StorageException Storage specific exception.
     */
    void remove(int id) throws StorageException;
}
