/*
 * Declares storage operations for the links recorded against an item URI: storing, adding and
 * removing them, and three lookups that return URIs related to a given URI. Every operation
 * reports failure as StorageException.
 */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.util.TCMURI;

import java.util.Collection;

public interface DynamicLinkDAO extends BaseDAO {
    
    public void store(TCMURI uri, final Collection<TCMURI> links) throws StorageException;
    
    public void add(TCMURI uri,Collection<TCMURI> links) throws StorageException;
    
    public void remove(TCMURI uri) throws StorageException;
    
    public Collection<TCMURI> findLinksTo(TCMURI uri) throws StorageException;
    
    public Collection<TCMURI> findPagesLinkingTo(TCMURI uri) throws StorageException;
    
    public Collection<TCMURI> findLinksFor(TCMURI uri) throws StorageException;
   
}
