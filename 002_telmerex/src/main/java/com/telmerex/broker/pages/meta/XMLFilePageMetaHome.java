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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File system based page meta home that delegates to the page meta DAO.
 * The same interface is implemented in com.telmerex.broker.pages.meta.SQLPageMetaHome
 */
@Deprecated
public class XMLFilePageMetaHome extends FileSystemHome implements PageMetaHome, Configurable
{
	private static Logger log = LoggerFactory.getLogger(XMLFilePageMetaHome.class);

    /** Boolean to configure whether page url paths must be case sensitive
     * <br> Default value is false */
    protected boolean caseSensitiveFindByURL = false;

    /** The default folder name and part of the path under which PageMeta XML files are stored */
    public static final String DEFAULT_FOLDER_NAME = "pagemeta";
    
    /** The file extension for the files in this folder. */
    private static final String FILE_EXTENSION = ".xml";

    /** Name of the folder holding URL meta files that facilitate the retrieval of an XML meta file based on the page URL path.*/
    private static final String URL_META_FOLDER_NAME = "pageurl";

    /**
     * The passed configuration is not read here. Only the broker's global configuration sets the
     * flag, and it defaults to false when that configuration or the item is absent.
     */
    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        // Configure case-insensitive retrieval for pagemeta
        Configuration config = (Broker.getInstance().getGlobalConfiguration());
        if (config != null)
        {
            caseSensitiveFindByURL = ConfigurationHelper.getBooleanValue(config, ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY, false);
        }

        log.info("XMLFilePageMetaHome: Case-sensitivity of retrieval with findByURL: " + caseSensitiveFindByURL);
        if (!caseSensitiveFindByURL)
        {
            log.info("NOTE. On UNIX this setting is ignored and retrieval is always case-sensitive");
        }
    }

    @Override
    public PageMeta findByPrimaryKey(int publicationId, int pageId) throws StorageException
    {
        // Unlike the SQL home, every lookup here uses getDAO with no transaction id.
        ItemDAO pageMetaDAO = (ItemDAO)StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.PAGE_META);
        return (PageMeta)MapperFactory.mapItemMetaInstance(pageMetaDAO.findByPrimaryKey(publicationId, pageId));    }

    @Override
    public Collection<PageMeta> findAll(int publicationId) throws StorageException
    {
        Collection<PageMeta> result = new ArrayList<PageMeta>();
        ItemDAO pageMetaDAO = (ItemDAO)StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.PAGE_META);
        for (ItemMeta iMeta : pageMetaDAO.findAll(publicationId, ItemTypeSelector.PAGE))
        {
            result.add((PageMeta)MapperFactory.mapItemMetaInstance(iMeta));
        }
        return result;
    }

    @Override
    public Collection<PageMeta> findByURL(String urlPath) throws StorageException
    {
        Collection<PageMeta> result = new ArrayList<PageMeta>();
        // The cross-publication URL search goes to the default DAO, and URL matching is left to
        // it.
        ItemDAO pageMetaDAO = (ItemDAO)StorageManagerFactory.getDefaultDAO(StorageTypeMapping.PAGE_META);
        for (com.telmerex.storage.ItemMeta iMeta : pageMetaDAO.findByPageURL(urlPath))
        {
            result.add((PageMeta)MapperFactory.mapItemMetaInstance(iMeta));
        }
        return result;
    }

    @Override
    public PageMeta findByURL(int publicationId, String urlPath) throws StorageException
    {
        ItemDAO pageMetaDAO = (ItemDAO)StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.PAGE_META);
        return (PageMeta)MapperFactory.mapItemMetaInstance(pageMetaDAO.findByPageURL(publicationId, urlPath));
    }

    @Override
    public void remove(int publicationId, int pageId) throws StorageException
    {
        ItemDAO pageMetaDAO = (ItemDAO)StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.PAGE_META);
        pageMetaDAO.remove(publicationId, pageId);
    }

    @Override
    public void create(PageMeta pageMeta) throws StorageException
    {
        ItemDAO pageMetaDAO = (ItemDAO)StorageManagerFactory.getDAO(pageMeta.getPublicationId(), StorageTypeMapping.PAGE_META);
        // create and update are identical here: both wrap the meta in a new storage PageMeta and
        // call the DAO store.
        pageMetaDAO.store(new com.telmerex.storage.PageMeta(pageMeta));
    }

    @Override
    public void update(PageMeta pageMeta) throws StorageException
    {
        ItemDAO pageMetaDAO = (ItemDAO)StorageManagerFactory.getDAO(pageMeta.getPublicationId(), StorageTypeMapping.PAGE_META);
        pageMetaDAO.store(new com.telmerex.storage.PageMeta(pageMeta));
    }

    @Override
    public void store(PageMeta pageMeta) throws StorageException
    {
        // No existence check is made, and create is always used. Since create and update make the
        // same DAO call, new and existing pages reach storage the same way.
        create(pageMeta);
    }

	/**
	 * Returns a File Object that describes the meta XML file associated with the page.
	 * @param publicationId the id of the publication the page can be found
	 * @param pageId the id of the page
	 * @return a file object for the meta file, whether or not the file exists
	 * @throws StorageException if storage access error occurs
	 */
	protected File getFile(int publicationId, int pageId) throws StorageException
	{
		// The folder comes from FileSystemHome for the given publication.
		File xmlFolder  = super.getFolder(publicationId);
		// The file is named by page id plus ".xml", e.g. page 42 maps to "42.xml". It is not
		// checked for existence.
		File file = new File( xmlFolder, pageId+FILE_EXTENSION);
		return file;
	}

    /**
     * Get the default folder name and part of the path under which PageMeta XML files are stored
     * @return the default folder name
     */
	@Override
	public String getDefaultFolderName() {
		return DEFAULT_FOLDER_NAME;
	}
}
