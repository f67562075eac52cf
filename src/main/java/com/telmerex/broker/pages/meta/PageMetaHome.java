package com.telmerex.broker.pages.meta;

import com.telmerex.broker.StorageException;
import com.telmerex.meta.PageMeta;

import java.util.Collection;

/**
 * This interface serves as the interface for constructing PageMeta objects.
 * Its main role is as a storage mechanism for storing PageMeta objects in
 * external storage mediums (like databases, filesystems, networks etc.)
 * 
 * @deprecated
 */
@Deprecated
public interface PageMetaHome
{    
    /**
     * This method is retrieves the PageMeta object specified by the current
     * parameters. It may return null if no such object can be found.
     * 
     * @param publicationId the numeric identifier of the publication to which this
     * item belongs.
     * @param pageId  the numeric identifier of the page which is to be retrieved.
     * @return the PageMeta object specified by the current parameters.
     * @see #findAll
     * @see #remove 
     * @see #findByURL(String)
     * @see #findByURL(int,String)
     * @throws StorageException if accessing the metadata info fails
     */
    public PageMeta findByPrimaryKey(int publicationId, int pageId) throws StorageException;
    
    /**
     * This method is used to retrieve all the page Metadata within the 
     * specified publication.
     * 
     * @param publicationId the numeric identifier of the publication from which
     * to retrieve all the PageMeta objects. 
     * @return A collection of PageMeta objects, representing all the PageMeta
     * items in the current publicationId.    
     * @see #findByPrimaryKey
     * @see #remove
     * @see #findByURL(String)
     * @see #findByURL(int,String)
     * @throws StorageException if accessing the metadata info fails
     */
    public Collection<PageMeta> findAll(int publicationId) throws StorageException;

    /**
     * This method is used to find PageMeta objects by Url. It will among all
     * publications find all pages whose Url matches the supplied parameter.     
     *  
     * @param urlPath the url of the PageMeta objects to be retrieved. 
     * @return A collection of PageMeta objects representing items that
     * match the supplied urlPath. The Collection is empty if no matching objects 
     * can be found.
     * @see PageMeta#getURLPath
     * @see #findByPrimaryKey 
     * @see #findByURL(int,String)
     * @see #findAll
     * @see #store
     * @see #remove
     *           
     * @throws StorageException if accessing the storage data fails
     */
    public Collection<PageMeta> findByURL(String urlPath) throws StorageException;
    
    /**
     *  This method is used to find a PageMeta object by Url. It will
     *  find the page whose Url matches the supplied parameter.
     * <p/>
     * If duplicate Urls exist the final selection is implementation dependent.
     * 
     * @param publicationId the unique identifier of the Publication the page
     *        lives in
     * @param urlPath the url of the PageMeta object to be retrieved.
     * @return a PageMeta object representing the item that
     *         matches the supplied urlPath. Null if no such reference exists.
     * @see PageMeta#getURLPath
     * @see #findByPrimaryKey
     * @see #findByURL(String)
     * @see #findAll
     * @see #store
     * @see #remove     *
     * @throws StorageException if accessing the storage data fails
     */    
    public PageMeta findByURL(int publicationId, String urlPath) throws StorageException; 
    
    /**
     **
     * This method is used to delete a PageMeta object based on its PageId and
     * its publicationId. 
     *         
     * @param publicationId the numeric identifier of the publication to which 
     * this page belongs to 
     * @param pageId
     * 
     * @throws StorageException if removing the metadata info fails
     * @see #findAll
     * @see #findByPrimaryKey
     * @see #findByURL(String)
     * @see #findByURL(int,String)
     */
    public void remove(int publicationId, int pageId) throws StorageException;
    
    /**
     * Creates a PageMeta object passed in as a parameter in the storage medium.  
     * If an object with the same primary key already exists, this method will fail.
     * 
     * @param pageMeta The complete PageMeta object to be persisted.
     * @throws StorageException if persisting the metadata info fails
     */
    public void create(PageMeta pageMeta) throws StorageException;
    
    /**
     * Updates a PageMeta object passed in as a parameter in the storage medium.  
     * If an object with the same primary key does not already exist, this method will fail.
     * 
     * @param pageMeta The complete PageMeta object to be persisted.
     * @throws StorageException if persisting the metadata info fails
     */
    public void update(PageMeta pageMeta) throws StorageException;
    
    /**
     * Stored a PageMeta object passed in as a parameter in the storage medium.  
     * If an object with the same primary key already exists, it gets updated with all the parameters that have been set with values.
     * If an object with the same primary key does not exists, a new one is created.
     * 
     * @param pageMeta The complete PageMeta object to be persisted.
     * @throws StorageException if persisting the metadata info fails
     */
    public void store(PageMeta pageMeta) throws StorageException;
    
}
