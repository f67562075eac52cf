package com.telmerex.broker.linking;

import com.telmerex.broker.StorageException;
import com.telmerex.linking.LinkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Interface to storage to store and retrieve link infos from the storage
 * @deprecated This class is not supported anymore.
 */
@Deprecated
public interface LinkInfoHome
{
	/**
	 * Stores the link info for the specified page.
	 * 
	 * @param publicationId
	 * @param pageId
	 * @param url
	 * @param linkInfo
	 * @throws StorageException
	 */
	public void storeByPage(int publicationId, int pageId, String url, List<LinkInfo> linkInfo) throws StorageException;	
	/**
	 * Removes link info that is found for the specified page.
	 * Also removes the link info attached to components for this pageId if it was removed.
	 * 
	 * @param publicationId
	 * @param pageId
	 * @throws StorageException
	 */
	public void removeByPage(int publicationId, int pageId) throws StorageException;
	
	/**
	 * Finds LinkInfo objects that are found for the specified page.
	 * 
	 * the ArrayList returned should contain all link infos for the specified pageId
	 * 
	 * @param publicationId
	 * @param pageId
	 * @return ArrayList<LinkInfo>
	 * @throws StorageException
	 */
	public ArrayList<LinkInfo> findByPage(int publicationId, int pageId) throws StorageException;
	
	/**
	 * Finds LinkInfo objects that are found by looking up the records for the componentId.
	 * 
	 * The find algorithm should return all the link infos for the specified component found in the
	 * publication.
	 * 
	 * 
	 * @param publicationId
	 * @param componentId
	 * @return ArrayList<LinkInfo>
	 * @throws StorageException
	 */
	public ArrayList<LinkInfo> findByComponent(int publicationId, int componentId) throws StorageException;
}
