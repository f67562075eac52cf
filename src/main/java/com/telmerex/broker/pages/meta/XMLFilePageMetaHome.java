package com.telmerex.broker.pages.meta;

import com.telmerex.broker.Broker;
import com.telmerex.broker.FileSystemHome;
import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.ConfigurationItem;
import com.telmerex.meta.PageMeta;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.storage.mapper.MapperFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XMLFilePageMetaHome is a filesystem specific implementation of the
 * PageMetaHome interface that manages the storage of PageMeta objects on a
 * filesystem
 * 
 * @deprecated
 */
@Deprecated
public class XMLFilePageMetaHome extends FileSystemHome implements PageMetaHome, Configurable
{
    private static Logger log = LoggerFactory.getLogger(XMLFilePageMetaHome.class);
	
    protected boolean caseSensitiveFindByURL = false;
    	
    /**
     * Configure the home with settings from the settings.xml
     * @throws com.telmerex.configuration.ConfigurationException
     * @param configuration the configuration for this component
     */
    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        // The flag is read from the broker's global configuration, not from the configuration
        // argument passed in.
        Configuration config = Broker.getInstance().getGlobalConfiguration();
        if(config != null)
        {
            // The flag defaults to false when the item is missing. If there is no global
            // configuration, the field stays false.
            caseSensitiveFindByURL = ConfigurationHelper.getBooleanValue(config,ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY,false);            
        }
        
        log.info("XMLFilePageMetaHome: Case-sensitivity of retrieval with findByURL: " + caseSensitiveFindByURL);
        // Only the case-insensitive setting gets the extra note, since the note says that setting
        // has no effect on UNIX.
        if(!caseSensitiveFindByURL)
            log.info("NOTE. On UNIX this setting is ignored and retrieval is always case-sensitive");
    }
	
    /**
     * This method is retrieves the PageMeta object specified by the current
     * parameters. It may return null if no such object can be found.
     * 
     * @param publicationId the numeric identifier of the publication to which this
     * item belongs.
     * @param pageId  the numeric identifier of the page which is to be retrieved.
     * @return the PageMeta object specified by the current parameters.     
     * @throws StorageException if accessing the metadata info fails
     * @see #findAll
     * @see #remove 
     * @see #findByURL(String)
     * @see #findByURL(int,String)
     */
    @Override
    public PageMeta findByPrimaryKey(int publicationId, int pageId) throws StorageException
    {
        // Unlike the SQL home, DAOs here are fetched by publication alone, with no transaction id.
        ItemDAO pageMetaDAO = (ItemDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.PAGE_META);
        return (PageMeta)MapperFactory.mapItemMetaInstance(pageMetaDAO.findByPrimaryKey(publicationId, pageId));
    }
    /**
     * This method is used to retrieve all the page Metadata within the 
     * specified publication.
     * 
     * @param publicationId the numeric identifier of the publication from which
     * to retrieve all the PageMeta objects. 
     * @return A collection of PageMeta objects, representing all the PageMeta
     * items in the current publicationId.    
     * @throws StorageException if accessing the metadata info fails
     * @see #findByPrimaryKey
     * @see #remove
     * @see #findByURL(String)
     * @see #findByURL(int,String)
     */
    @Override
    public Collection<PageMeta> findAll(int publicationId) throws StorageException
    {
        Collection<PageMeta> result = new ArrayList<PageMeta>();
        
        ItemDAO pageMetaDAO = (ItemDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.PAGE_META);
        
        // Only PAGE items are mapped. A publication with no pages gives an empty collection.
        for(ItemMeta iMeta : pageMetaDAO.findAll(publicationId, ItemTypeSelector.PAGE))
        {
            result.add((PageMeta)MapperFactory.mapItemMetaInstance(iMeta));
        }
 
        return result;
    }
	
    /**
     * This method is used to find PageMeta objects by Url. It will among all
     * publications find all pages whose Url matches the supplied parameter.     
     *  
     * @param urlPath the url of the PageMeta objects to be retrieved. 
     * @return A collection of PageMeta objects representing items that
     * match the supplied urlPath. The Collection is empty if no matching objects
     * can be found.
     * @throws StorageException if accessing the storage data fails
     * @see PageMeta#getURLPath      
     * @see #findByPrimaryKey 
     * @see #findByURL(int,String)
     * @see #findAll
     * @see #store
     * @see #remove
     */
    @Override
    public Collection<PageMeta> findByURL(String urlPath) throws StorageException
    {
        Collection<PageMeta> result = new ArrayList<PageMeta>();
        
        // The search covers all publications, so the default DAO is used rather than one picked by
        // publication.
        ItemDAO pageMetaDAO = (ItemDAO) StorageManagerFactory.getDefaultDAO(StorageTypeMapping.PAGE_META);        
        Collection<com.telmerex.storage.PageMeta> pageMetas = pageMetaDAO.findByPageURL(urlPath);
        
        for (Iterator iterator = pageMetas.iterator(); iterator.hasNext();)
        {
            com.telmerex.storage.PageMeta pageMeta = (com.telmerex.storage.PageMeta) iterator.next();
            result.add((PageMeta)MapperFactory.mapItemMetaInstance(pageMeta));        
        }
        
        return result;
    }
        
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
     * @throws StorageException if accessing the storage data fails
     * @see PageMeta#getURLPath    
     * @see #findByPrimaryKey 
     * @see #findByURL(String)
     * @see #findAll
     * @see #store
     * @see #remove
     */
    @Override    
    public PageMeta findByURL(int publicationId, String urlPath) throws StorageException
    {				
			ItemDAO pageMetaDAO = (ItemDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.PAGE_META);
			com.telmerex.storage.PageMeta pageMeta = pageMetaDAO.findByPageURL(publicationId, urlPath);			
			return (PageMeta)MapperFactory.mapItemMetaInstance(pageMeta);
    }	
    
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
    @Override
    public void remove(int publicationId, int pageId) throws StorageException
    {
        ItemDAO pageMetaDAO = (ItemDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.PAGE_META);
        pageMetaDAO.remove(publicationId, pageId);
    }
	
    /**
     * Creates a PageMeta object passed in as a parameter in the storage medium.  
     * If an object with the same primary key already exists, this method will fail.
     * 
     * @param pageMeta The complete PageMeta object to be persisted.
     * @throws StorageException if storing the metadata info fails
     */
    @Override
    public void create(PageMeta pageMeta) throws StorageException
    {
        // The DAO is picked from the object's own publication id, so that id must be set before
        // storing.
        ItemDAO pageMetaDAO = (ItemDAO) StorageManagerFactory.getDAO(pageMeta.getPublicationId(), StorageTypeMapping.PAGE_META);
        pageMetaDAO.store(new com.telmerex.storage.PageMeta(pageMeta));

    }
    
    /**
     * Updates a PageMeta object passed in as a parameter in the storage medium.  
     * If an object with the same primary key does not already exist, this method will fail.
     * 
     * @param pageMeta The complete PageMeta object to be persisted.
     * @throws StorageException if storing the metadata info fails
     */
    @Override
    public void update(PageMeta pageMeta) throws StorageException
    {
        ItemDAO pageMetaDAO = (ItemDAO) StorageManagerFactory.getDAO(pageMeta.getPublicationId(), StorageTypeMapping.PAGE_META);
        pageMetaDAO.store(new com.telmerex.storage.PageMeta(pageMeta));
    }

    /**
     * Stored a PageMeta object passed in as a parameter in the storage medium.  
     * If an object with the same primary key already exists, it gets updated with all the parameters that have been set with values.
     * If an object with the same primary key does not exists, a new one is created.
     * 
     * @param pageMeta The complete PageMeta object to be persisted.
     * @throws StorageException if the store operation fails
     */
    @Override
    public void store(PageMeta pageMeta) throws StorageException
    {
        // Unlike the SQL home, no lookup comes first. store goes straight to create, which makes
        // the same DAO store call as update.
        create(pageMeta);                        
    }

    protected File getFile(int publicationId, int pageId) throws StorageException
    {        
        File xmlFolder = super.getFolder(publicationId);
        // Each page has its own file in its publication's folder, named by the page id. For
        // example, page 1234 maps to "1234.xml" in that folder.
        File file = new File(xmlFolder, pageId + FILE_EXTENSION);
        return file;
    }

    /**
     * This extension is appended to the page id to form the file name in getFile.
     */
    private static final String FILE_EXTENSION = ".xml";
    private static final String URL_META_FOLDER_NAME = "pageurl";

    /**
     * Gets the name of the default folder for this home.
     * @return the name of the default folder for this home
     */
    @Override
    public String getDefaultFolderName()
    {
        // The folder name is the fixed constant below; no configuration value changes it.
        return DEFAULT_FOLDER_NAME;
    }

    public final static String DEFAULT_FOLDER_NAME = "pagemeta";


}
