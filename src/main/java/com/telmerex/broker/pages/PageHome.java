/*
 * Contract for storing pages as CharacterData within a publication. Create and remove take a
 * relative base path, and update takes both the old and the new path, so moving a page needs both.
 */
package com.telmerex.broker.pages;

import com.telmerex.broker.StorageException;
import com.telmerex.data.CharacterData;

import java.util.Collection;

/**
 * Interface for storing and retrieving pages.
 *@deprecated
 */
@Deprecated
public interface PageHome 
{
	public CharacterData findByPrimaryKey(int publicationId, int pageID) throws StorageException;
	
	public Collection findAll(int publicationId) throws StorageException;
	
	public void create(CharacterData page, String relativeBasePath) throws StorageException;
	
	public void update(CharacterData page,
			String originalRelativeBasePath, String newRelativeBasePath) throws StorageException;
	
	public void remove(int publicationId, int pageID, String relativeBasePath) throws StorageException;
}
