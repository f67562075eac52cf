/*
 * Serves page metadata reads and writes by taking an ItemDAO for the page-meta storage type from
 * StorageManagerFactory and turning the storage-level ItemMeta results into PageMeta objects
 * through MapperFactory. Most methods ask for the DAO bound to the current thread's transaction
 * id, so their work joins whatever transaction LocalThreadTransaction holds for that thread. The
 * findByURL variant without a publication id uses the default DAO instead. configure runs the
 * superclass setup and then reads a case-sensitivity flag from the broker's global configuration.
 * store chooses between update and create by first looking the page up by primary key.
 */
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page meta home that delegates to the page meta DAO, mostly within the thread's transaction.
 * The same interface is implemented in com.telmerex.broker.pages.meta.XMLFilePageMetaHome
 */
@Deprecated
public class SQLPageMetaHome extends SQLItemMetaHome implements PageMetaHome, Configurable
{
	private static Logger log = LoggerFactory.getLogger(SQLPageMetaHome.class);

    /** Boolean to configure whether page url paths must be case sensitive
     * <br> Default value is false */
    protected boolean caseSensitiveFindByURL = false;

    @Override
    public void configure(Configuration configuration) throws ConfigurationException
    {
        // The superclass configuration runs first; the flag is then read from the broker's global
        // configuration, not from the configuration passed in.
        super.configure(configuration);

        // Configure case-insensitive retrieval for pagemeta
        Configuration config = (Broker.getInstance().getGlobalConfiguration());
        // With no global configuration the flag keeps its default of false, and a missing item
        // also yields false through the helper's default argument.
        if (config != null)
        {
            caseSensitiveFindByURL = ConfigurationHelper.getBooleanValue(config, ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY, false);
        }

        log.info("SQLPageMetaHome: Case-sensitivity of retrieval with findByURL: " + caseSensitiveFindByURL);
    }

    @Override
    public PageMeta findByPrimaryKey(int publicationId, int pageId) throws StorageException
    {
        // The DAO is tied to this thread's transaction id, so the lookup runs inside the
        // transaction that LocalThreadTransaction holds for the calling thread.
        ItemDAO pageMetaDAO = (ItemDAO)StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.PAGE_META, LocalThreadTransaction.getTransactionId());
        return (PageMeta)MapperFactory.mapItemMetaInstance(pageMetaDAO.findByPrimaryKey(publicationId, pageId));
    }

    @Override
    public Collection<PageMeta> findAll(int publicationId) throws StorageException
    {
        Collection<PageMeta> result = new ArrayList<PageMeta>();
        ItemDAO pageMetaDAO = (ItemDAO)StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.PAGE_META, LocalThreadTransaction.getTransactionId());
        // ItemTypeSelector.PAGE limits the DAO results to page items, and each one is mapped and
        // cast, so the list keeps the order the DAO returns.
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
        // No publication id is given here, so the default DAO is used and the matches may come
        // from several publications; the result is empty when nothing matches.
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
        ItemDAO pageMetaDAO = (ItemDAO)StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.PAGE_META, LocalThreadTransaction.getTransactionId());
        return (PageMeta)MapperFactory.mapItemMetaInstance(pageMetaDAO.findByPageURL(publicationId, urlPath));
    }

    @Override
    public void remove(int publicationId, int pageId) throws StorageException
    {
        ItemDAO pageMetaDAO = (ItemDAO)StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.PAGE_META, LocalThreadTransaction.getTransactionId());
        pageMetaDAO.remove(publicationId, pageId);
    }

    @Override
    public void create(PageMeta pageMeta) throws StorageException
    {
        ItemDAO pageMetaDAO = (ItemDAO)StorageManagerFactory.getDAOForTransaction(pageMeta.getPublicationId(),
                StorageTypeMapping.PAGE_META, LocalThreadTransaction.getTransactionId());
        // The given PageMeta is wrapped in the storage-layer PageMeta before storing; update
        // passes its argument to the same DAO store call.
        pageMetaDAO.store(new com.telmerex.storage.PageMeta(pageMeta));
    }

    @Override
    public void update(PageMeta pageMeta) throws StorageException
    {
        ItemDAO pageMetaDAO = (ItemDAO)StorageManagerFactory.getDAOForTransaction(pageMeta.getPublicationId(),
                StorageTypeMapping.PAGE_META, LocalThreadTransaction.getTransactionId());
        pageMetaDAO.store(new com.telmerex.storage.PageMeta(pageMeta));
    }

    @Override
    public void store(PageMeta pageMeta) throws StorageException
    {
        // A null lookup means no page meta exists for this publication and page id, so it is
        // created; otherwise it is updated, and both paths end in the same store call.
        if (findByPrimaryKey(pageMeta.getPublicationId(), pageMeta.getId()) != null) {
            update(pageMeta);
        }
        else {
            create(pageMeta);
        }
    }

}
