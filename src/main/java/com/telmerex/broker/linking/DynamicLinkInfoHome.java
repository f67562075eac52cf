package com.telmerex.broker.linking;

import com.telmerex.broker.StorageException;
import com.telmerex.util.TCMURI;

import java.util.Collection;

/**
 * Interface to storage to store and retrieve dynamic links from the storage
 * @deprecated This class is not supported anymore.
 */
@Deprecated
public interface DynamicLinkInfoHome
{
	/**
	 * Implementations receive and return raw Collections whose elements are TCMURI, as the legacy
	 * implementation's narrowed return types show. store replaces every link of an item, while add
	 * only merges the given ones, so an incremental update must use add.
	 */
	public static final String LOOKUP_NAME = "DynamicLinkInfo";
	
	/**
	 * Stores dynamic links, replacing all previously imported links. Implementations are not allowed
	 *    to throw an exception on removing, if the itemURI link does not exist yet.
	 * 
	 * @param itemURI
	 * @param linkedItemURIs
	 * @throws StorageException
	 */
	public void store(TCMURI itemURI, Collection linkedItemURIs) throws StorageException;
	
	/**
	 * Adds dynamic links. This method has an effect comparable to {@link DynamicLinkInfoHome#store(com.telmerex.util.TCMURI, java.util.Collection)},
	 * but only the specified linkedItemURIs are added.
	 * 
	 * @param itemURI
	 * @param linkedItemURIs
	 * @throws StorageException
	 */
	public void add(TCMURI itemURI, Collection linkedItemURIs) throws StorageException;
	
	/**
	 * Removes dynamic links. This method should remove all incoming and all outgoing links for itemURI.
	 * 
	 * @param itemURI
	 * @throws StorageException
	 */
	public void remove(TCMURI itemURI) throws StorageException;
	
	/**
	 * Finds all links that point to itemURI. This method should return all stored links which have itemURI set as
	 *    destination.
	 * 
	 * @param itemURI
	 * @return Collection of TCMURI items
	 * @throws StorageException
	 */
	public Collection findLinksTo(TCMURI itemURI) throws StorageException;
	
	/**
	 * Finds all pages that link to itemURI. This method should return all stored links which have itemURI set as
	 *    destination, but only if they are pages. This means that links from components need not be returned.
	 * 
	 * @param itemURI
	 * @return Collection of TCMURI items
	 * @throws StorageException
	 */
	public Collection findPagesLinkingTo(TCMURI itemURI) throws StorageException;
	
	/**
	 * Finds all links that have itemURI as source item. This method should return all stored links which have itemURI set as
	 *    source.
	 * 
	 * @param itemURI
	 * @return Collection of TCMURI items
	 * @throws StorageException
	 */
	public Collection findLinksFor(TCMURI itemURI) throws StorageException;
}
