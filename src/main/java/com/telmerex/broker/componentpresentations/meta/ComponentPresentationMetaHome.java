package com.telmerex.broker.componentpresentations.meta;

import com.telmerex.broker.StorageException;
import com.telmerex.meta.ComponentPresentationMeta;

import java.util.Collection;

/**
 * The ComponentPresentationMetaHome interface defines existence specific methods
 * for the {@link ComponentPresentationMeta} model object.
 * 
 */
@Deprecated
public interface ComponentPresentationMetaHome {

	/**
	 * Removes {@link ComponentPresentationMeta} from the storage.
	 * 
	 * @param publicationId
	 *            the id of the publication
	 * @param componentId
	 *            the id of the component
	 * @param templateId
	 *            the id of the component template
	 * @throws StorageException
	 *             if removal fails
	 */
	public void remove(int publicationId, int componentId, int templateId) throws StorageException;

	/**
	 * Saves the {@link ComponentPresentationMeta}.
	 * 
	 * @param componentPresentationMeta
	 *            the {@link ComponentPresentationMeta} to save
	 * 
	 * @throws StorageException
	 *             if the storage management layer cannot process the action
	 */
	public void create(ComponentPresentationMeta componentPresentationMeta) throws StorageException;

	/**
	 * Updates or saves the {@link ComponentPresentationMeta}.
	 * 
	 * @param componentPresentationMeta
	 *            the {@link ComponentPresentationMeta} to save
	 *
	 * @throws StorageException
	 *             if the storage management layer cannot process the action
	 */
	public void update(ComponentPresentationMeta componentPresentationMeta) throws StorageException;

	/**
	 * Updates or saves the {@link ComponentPresentationMeta}.
	 * 
	 * @param componentPresentationMeta
	 *            the {@link ComponentPresentationMeta} to save
     * 
	 * @throws StorageException
	 *             if the storage management layer cannot process the action
	 */
	public void store(ComponentPresentationMeta componentPresentationMeta) throws StorageException;

	/**
	 * 
	 * @param publicationId
	 *            the id of the publication
	 * @param componentId
	 *            the id of the component
	 * @param componentTemplateId
	 *            the id of the component template
	 * @return the {@link ComponentPresentationMeta} found
	 * @throws StorageException if access to the storage layer fails
	 */
	public ComponentPresentationMeta findByPrimaryKey(int publicationId, int componentId, int componentTemplateId)
			throws StorageException;

	/**
	 * 
	 * @param publicationId
	 *            the id of the publication
	 * @param componentId
	 *            the id of the component
	 * @return the collection of {@link ComponentPresentationMeta} found
	 * @throws StorageException if access to the storage layer fails
	 */
	@SuppressWarnings("rawtypes")
	public Collection findByComponent(int publicationId, int componentId) throws StorageException;

	/**
	 * 
	 * @param publicationId
	 *            the id of the publication
	 * @return the collection of {@link ComponentPresentationMeta} found
         * @throws StorageException if access to the storage layer fails
	 */
	@SuppressWarnings("rawtypes")
	public Collection findAll(int publicationId) throws StorageException;

	/**
	 * 
	 * @param publicationId
	 *            the id of the publication
	 * @param componentId
	 *            the component id
	 * @return the {@link ComponentPresentationMeta} found
         * @throws StorageException if access to the storage layer fails
	 */
	public ComponentPresentationMeta getComponentPresentationWithHighestPriority(int publicationId, int componentId) throws StorageException;

	/**
	 * 
	 * @param publicationId
	 *            the id of the publication
	 * @param componentId
	 *            the component id
	 * @return the {@link ComponentPresentationMeta} found
         * @throws StorageException if access to the storage layer fails
	 */
	public ComponentPresentationMeta getComponentPresentationWithLowestPriority(int publicationId, int componentId) throws StorageException;

	/**
	 * 
	 * @param publicationId
	 *            the id of the publication
	 * @param componentId
	 *            the component id
	 * @param priority
	 *            the priority
	 * @return the {@link ComponentPresentationMeta} found
         * @throws StorageException if access to the storage layer fails
	 */
	public ComponentPresentationMeta getComponentPresentationWithPriority(int publicationId, int componentId, int priority)
			throws StorageException;

	/**
	 * 
	 * @param publicationId
	 *            the id of the publication
	 * @param componentId
	 *            the component id
	 * @param outputFormat
	 *            the output format
	 * @return the {@link ComponentPresentationMeta} found
         * @throws StorageException if access to the storage layer fails
	 */
	public ComponentPresentationMeta getComponentPresentationWithOutputFormat(int publicationId, int componentId, String outputFormat)
			throws StorageException;
	
	/**
	 * Removes all component presentation metadata in the given publication.
	 *
	 * @param publicationId
	 *            the id of the publication
         * @throws StorageException if access to the storage layer fails
	 */
	public void removeAll(int publicationId) throws StorageException;
}
