package com.telmerex.broker.pages.meta;

import com.telmerex.broker.Broker;
import com.telmerex.broker.StorageException;
import com.telmerex.broker.meta.SQLItemMetaHome;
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
import com.telmerex.storage.services.LocalThreadTransaction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**   
 * SQLPageMetaHome is a relational database specific implementation of the
 * PageMetaHome interface that supports persistence of PageMeta objects.
 */
@Deprecated
public class SQLPageMetaHome extends SQLItemMetaHome implements PageMetaHome, Configurable
{
    private static Logger log = LoggerFactory.getLogger(SQLPageMetaHome.class);

    protected boolean caseSensitiveFindByURL = false;

    /**
    * Configure the home with settings from the settings.xml
    * @throws com.telmerex.configuration.ConfigurationException
    * @param configuration the configuration for this component 
    */
    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        // The parent is configured first with the component's own settings. The case-sensitivity
        // flag, however, is read from the broker's global configuration.
        super.configure(configuration);
        Configuration config = Broker.getInstance().getGlobalConfiguration();
        if(config != null)
        {
            // The flag defaults to false when the item is absent. If there is no global
            // configuration at all, the field keeps its initial false.
            caseSensitiveFindByURL = ConfigurationHelper.getBooleanValue(config,ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY,false);            
        }
        
        log.info("SQLPageMetaHome: Case-sensitivity of retrieval with findByURL: " + caseSensitiveFindByURL);
    }
    
    /**
     * This method is retrieves the PageMeta object specified by the current
     * parameters. It may return null if no such object can be found.
     * 
     * @param publicationId the numeric identifier of the publication to which this
     * @param pageId  the numeric identifier of the page which is to be retrieved.
     * @return the PageMeta object specified by the current parameters.
     * @throws StorageException if accessing the metadata info fails
     * @see #findAll
     * @see #remove 
     * @see #findByURL(String)
     * @see #findByURL(int,String)
     */
    public PageMeta findByPrimaryKey(int publicationId, int pageId) throws StorageException
    {
        // The DAO is picked by publication and by the transaction id of the current thread. Every
        // per-publication method here fetches it the same way.
        ItemDAO pageMetaDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.PAGE_META, LocalThreadTransaction.getTransactionId());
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
    public Collection<PageMeta> findAll(int publicationId) throws StorageException
    {
        Collection<PageMeta> result = new ArrayList<PageMeta>();
        
        ItemDAO pageMetaDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.PAGE_META, LocalThreadTransaction.getTransactionId());
        
        // Only items matched by the PAGE selector are mapped, and the result is returned in the
        // DAO's order.
        for (ItemMeta iMeta : pageMetaDAO.findAll(publicationId, ItemTypeSelector.PAGE))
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
    public Collection<PageMeta> findByURL(String urlPath) throws StorageException
    {
        Collection<PageMeta> result = new ArrayList<PageMeta>();
        
        // This lookup spans all publications, so there is no publication to pick a DAO by. The
        // default DAO is used, and it is not tied to the current thread's transaction id as the
        // other methods' DAOs are.
        ItemDAO pageMetaDAO = (ItemDAO) StorageManagerFactory.getDefaultDAO(StorageTypeMapping.PAGE_META);        
        Collection<com.telmerex.storage.PageMeta> pageMetas = pageMetaDAO.findByPageURL(urlPath);
        
        for (Iterator iterator = pageMetas.iterator(); iterator.hasNext();)
        {
            com.telmerex.storage.PageMeta pageMeta = (com.telmerex.storage.PageMeta) iterator.next();
            // Each storage row is mapped to the public PageMeta type. No matches gives an empty
            // collection, never null.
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
    public PageMeta findByURL(int publicationId, String urlPath) throws StorageException
    {								        
			ItemDAO pageMetaDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.PAGE_META, LocalThreadTransaction.getTransactionId());
			com.telmerex.storage.PageMeta pageMeta = pageMetaDAO.findByPageURL(publicationId, urlPath);
			return (PageMeta)MapperFactory.mapItemMetaInstance(pageMeta);
        
    }

        
    /**
     * This method is used to delete a PageMeta object based on its PageId and
     * its publication id.  
     *         
     * @param publicationId the publication ID
     * @param pageId the page ID to remove
     *
     * @throws StorageException if the delete operation fails
     */
    public void remove(int publicationId, int pageId) throws StorageException
    {
        ItemDAO pageMetaDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.PAGE_META, LocalThreadTransaction.getTransactionId());
        pageMetaDAO.remove(publicationId, pageId);
    }
    
    /**
    * Stores a supplied page metadata object in the configured storage area. It may
    * be either an insert or an update, but the implementation must handle the
    * disambiguation of the case depending on the underlying nature of the storage.
    * It MUST ensure that after storing a supplied Page object it is possible to
    * retrieve it again by using the findByPrimaryKey method.
    *
    * @param pageMeta  the PageMeta object to store
    * @throws StorageException if the operation fails
    */
    public void create(PageMeta pageMeta) throws StorageException
    {
        // The given PageMeta is wrapped in the storage PageMeta type before it reaches the DAO.
        // The DAO is picked from the object's own publication id, so that id must be set before
        // create is called.
        ItemDAO pageMetaDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(pageMeta.getPublicationId(), StorageTypeMapping.PAGE_META, LocalThreadTransaction.getTransactionId());
        pageMetaDAO.store(new com.telmerex.storage.PageMeta(pageMeta));

    }

    public void update(PageMeta pageMeta) throws StorageException
    {
        ItemDAO pageMetaDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(pageMeta.getPublicationId(), StorageTypeMapping.PAGE_META, LocalThreadTransaction.getTransactionId());
        pageMetaDAO.store(new com.telmerex.storage.PageMeta(pageMeta));
    }

    public void store(PageMeta pageMeta) throws StorageException
    {
        // store chooses between update and create by first looking up the publication and page id.
        // Both branches currently end in the same DAO store call with a freshly wrapped object, so
        // the choice only matters if create and update come to differ.
        PageMeta readPageMeta = findByPrimaryKey(pageMeta.getPublicationId(), pageMeta.getId());
        if (readPageMeta != null)
        {
            update(pageMeta);
        }
        else
        {
            create(pageMeta);
        }
    }
}
