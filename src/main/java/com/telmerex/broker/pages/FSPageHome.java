/*
 * Page store that looks up a page DAO from StorageManagerFactory on every call, keyed by
 * publication id, and forwards each operation with its arguments unchanged. No state is kept
 * between calls. Unlike SQLPageHome, reads also use getDAO rather than a transaction-bound DAO.
 */
package com.telmerex.broker.pages;

import com.telmerex.broker.StorageException;
import com.telmerex.data.CharacterData;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.PageDAO;

import java.util.Collection;

/** 
 * Implementation of PageHome that delegates to the page DAO.
 *
 * @deprecated 
 */
@Deprecated
public class FSPageHome implements PageHome 
{    
	public CharacterData findByPrimaryKey(int publicationId, int pageID) throws StorageException 
	{
		PageDAO pageDAO = (PageDAO)StorageManagerFactory.getDAO(publicationId,
				StorageTypeMapping.PAGE);
		// The DAO's result is returned as is, including whatever it gives for a page that does not
		// exist.
		CharacterData loadedPage = pageDAO.findByPrimaryKey(publicationId, pageID);
		return loadedPage;
	}
	
	public Collection findAll(int publicationId) throws StorageException 
	{
		PageDAO pageDAO = (PageDAO)StorageManagerFactory.getDAO(publicationId,
				StorageTypeMapping.PAGE);
		Collection loadedPages = pageDAO.findAll(publicationId);

		return loadedPages;
	}
	
	public void create(CharacterData page, String relativeBasePath) throws StorageException 
	{
		// The DAO is chosen by the page's own publication id, so the page must carry that id
		// before create is called.
		PageDAO pageDAO = (PageDAO)StorageManagerFactory.getDAO(page.getPublicationId(),
				StorageTypeMapping.PAGE);
		
		pageDAO.create(page, relativeBasePath);
	}
	
	public void update(CharacterData page,
			String originalRelativeBasePath, String newRelativeBasePath) throws StorageException 
	{
		PageDAO pageDAO = (PageDAO)StorageManagerFactory.getDAO(page.getPublicationId(),
				StorageTypeMapping.PAGE);
		// Both base paths go to the DAO untouched, and any move between them is left to it.
		pageDAO.update(page, originalRelativeBasePath, newRelativeBasePath);
	}
	
	public void remove(int publicationId, int pageID, String relativeBasePath) throws StorageException 
	{
		PageDAO pageDAO = (PageDAO)StorageManagerFactory.getDAO(publicationId,
				StorageTypeMapping.PAGE);
		pageDAO.remove(publicationId, pageID, relativeBasePath);
	}	
}
