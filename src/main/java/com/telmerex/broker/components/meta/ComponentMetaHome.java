package com.telmerex.broker.components.meta;

import com.telmerex.broker.StorageException;
import com.telmerex.meta.ComponentMeta;

import java.util.Collection;

/**
 * @deprecated
 */
@Deprecated
public interface ComponentMetaHome
{
	// Finder fields String constants
	public static final String FIELD_TITLE = "title";
	/**
	 * These names are finder keys; SQLComponentMetaHome maps most of them to column names and
	 * treats the four date keys as dates.
	 */
	public static final String FIELD_SCHEMA = "schema";
	public static final String FIELD_CREATION_DATE = "creationdate";
	public static final String FIELD_MODIFIED_DATE = "modifieddate";
	public static final String FIELD_PUBLISH_DATE = "publishdate";
	public static final String FIELD_INITIAL_PUBLISH_DATE = "initialpublishdate";
	public static final String FIELD_CATEGORY = "category";
	/**
	 * SQLComponentMetaHome has no column for this key, so a lookup of it in paramNames returns
	 * null.
	 */
	public static final String FIELD_CATEGORIZATION = "categorization";
	public static final String FIELD_KEYWORD = "keyword";
	public static final String FIELD_ID = "id";
	/**
	 * As with categorization, this key has no column entry in SQLComponentMetaHome.paramNames.
	 */
	public static final String FIELD_CUSTOM_METADATA = "custommetadata";

	/**
	 * Returns a component metadata with given id.
	 * @param iPublicationId
	 * Id of the publication that contains the component
	 * @param iComponentId
	 * Id of the component to be retrieved
	 * @return <CODE>ComponentMeta</CODE> or <CODE>null</CODE> if the component with given id cannot be found
	 * @throws StorageException
	 */
	public ComponentMeta findByPrimaryKey(int iPublicationId, int iComponentId) throws StorageException;
	
	/**
	 * Retrieves all component metadata in a given publication.
	 * @param iPublicationId
	 * The publication whose component metadata is to be retrieved
	 * @return a <CODE>Collection</CODE> of <CODE>ComponentMeta</CODE> objects
	 * @see com.telmerex.meta.ComponentMeta
	 * @throws StorageException
	 */
	public Collection findAll(int iPublicationId) throws StorageException;

	/**
	 * Removes a component metadata with given component id and publication id.
	 * @param iPublicationId
	 * Id of the publication that contains a component
	 * @param iComponentId
	 * Id of the component to be removed
	 * @throws StorageException
	 */
	public void remove(int iPublicationId, int iComponentId) throws StorageException;
	
	/**
	 * Creates a new component metadata
	 * @param componentMeta
	 * Metadata to be created
	 * @throws StorageException
	 */
	public void create(ComponentMeta componentMeta) throws StorageException;

	/**
	 * Creates or updates a component metadata
	 * @param componentMeta
	 * Metadata to be updated
	 * @throws StorageException
	 */
	public void store(ComponentMeta componentMeta) throws StorageException;

	/**
	 * Modifies an existing component metadata
	 * @param componentMeta
	 * Metadata to be updated
	 * @throws StorageException
	 */
	public void update(ComponentMeta componentMeta) throws StorageException;
}
