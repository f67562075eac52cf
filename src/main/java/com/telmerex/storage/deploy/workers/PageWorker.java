/*
 * Deploys or undeploys a whole page: its file, its metadata, its link info and the keyword
 * reference counts. The deploy constructor reads the page file into memory and hands it to
 * ContentWorker, which copies it into the transaction folder under pages and the page's file name.
 * doDeploy later reads that copy back through a file-backed CharacterData. Undeploy mode holds
 * only ids and reads the stored metadata to learn which file to remove.
 */
package com.telmerex.storage.deploy.workers;

import com.google.common.io.Files;
import com.telmerex.broker.StorageException;
import com.telmerex.data.CharacterData;
import com.telmerex.data.CharacterDataFile;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.storage.dao.LinkInfoDAO;
import com.telmerex.storage.dao.PageDAO;
import com.telmerex.storage.services.TaxonomyCounterService;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageWorker extends ContentWorker {

    private static final Logger LOG = LoggerFactory.getLogger(PageWorker.class);
    private static final long serialVersionUID = -3462933418871113455L;

    private PageMeta pageMeta;
    /**
     * Passed to storeByPage together with the page's id and URL after the metadata is stored.
     */
    private List<LinkInfo> linkInfo;
    /**
     * Charset of the incoming page data, kept so the copied file is read back with the same
     * encoding.
     */
    private String charsetName;
    private int publicationId;
    private int pageId;
    private int itemType;

    public PageWorker(PageMeta pageMeta, CharacterData pageData, List<LinkInfo> linkInfo, File pageFile, String transactionId,
            File transactionsFolder) throws StorageException {
        // The static helpers are evaluated before super runs, so pageMeta must not be null: its
        // file name becomes the store location.
        super(transactionId, getTransactionStoreLocation(pageMeta), transactionsFolder, loadPageContents(pageFile));
        this.pageMeta = pageMeta;
        this.linkInfo = linkInfo;
        this.charsetName = pageData.getCharsetName();
    }

    public PageWorker(int publicationId, int pageId, int itemType, String transactionId) {
        super(transactionId);
        this.publicationId = publicationId;
        this.pageId = pageId;
        this.itemType = itemType;
    }

    @Override
    public void doDeploy() throws ProcessingException, StorageException {
        // The deployed content is the copy saved by the constructor, not the original pageFile.
        File pageFile = new File(getItemLocation());
        CharacterData pageData = new CharacterDataFile(pageMeta.getPublicationId(), pageMeta.getItemId(), pageFile, charsetName);
        String fullPagePath = pageFile.getAbsolutePath();
        // Takes the extension from the last dot of the absolute path, which picks the page DAO.
        // For example, /tmp/tx/id/pages/en/index.html gives .html. The path must contain a dot, or
        // substring(-1) throws.
        String pageExtension = fullPagePath.substring(fullPagePath.lastIndexOf("."));
        int publicationId = pageMeta.getPublicationId();
        PageDAO pageDAO = (PageDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.PAGE, pageExtension,
                getTransactionId());
        ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.PAGE_META, getTransactionId());
        // Fetched before store, so it still holds the previously deployed version if there is one.
        // Null means a first deployment.
        PageMeta originalPageMeta = (PageMeta) itemDAO.findByPrimaryKey(publicationId, pageMeta.getItemId(), ItemTypeSelector.PAGE);
        if (originalPageMeta != null) {
            // The first publish date is carried over across republishing. Update gets both the old
            // and the new file name, because they may differ between versions.
            pageMeta.setInitialPublishDate(originalPageMeta.getInitialPublishDate());
            pageDAO.update(pageData, originalPageMeta.getFileName(), pageMeta.getFileName());
        } else {
            pageDAO.create(pageData, pageMeta.getFileName());
        }
        itemDAO.store(pageMeta);
        // Runs after the new metadata is stored and receives both the old metadata, possibly null,
        // and the new one.
        TaxonomyCounterService.updateKeywordsReferenceCount(originalPageMeta, pageMeta, getTransactionId());
        LinkInfoDAO linkInfoDAO = (LinkInfoDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.LINK_INFO,
                getTransactionId());
        linkInfoDAO.storeByPage(publicationId, pageMeta.getItemId(), pageMeta.getUrl(), linkInfo);
    }

    @Override
    public void doUnDeploy() throws ProcessingException, StorageException {
        ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.PAGE_META, getTransactionId());
        // Read before anything is removed, because the file name, and from it the DAO's extension,
        // are known only from the stored metadata.
        PageMeta pageMeta = (PageMeta) itemDAO.findByPrimaryKey(publicationId, pageId, ItemTypeSelector.PAGE);
        LinkInfoDAO linkInfoDAO = (LinkInfoDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.LINK_INFO,
                getTransactionId());
        linkInfoDAO.removeByPage(publicationId, pageId);
        itemDAO.remove(publicationId, pageId);
        // Stays null when no metadata exists. The DAO is still requested with a null extension,
        // but nothing is removed through it.
        String fileExtension = null;
        if (pageMeta != null) {
            String pagePath = pageMeta.getFileName();
            fileExtension = pagePath.substring(pagePath.lastIndexOf("."));
        }
        PageDAO pageDAO = (PageDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.PAGE, fileExtension,
                getTransactionId());
        if (pageMeta != null) {
            pageDAO.remove(publicationId, pageId, pageMeta.getFileName());
            // Called with the removed metadata as old and null as new, mirroring the call made in
            // doDeploy.
            TaxonomyCounterService.updateKeywordsReferenceCount(pageMeta, null, getTransactionId());
        }
    }

    @Override
    protected String getContentType() {
        return "pages";
    }

    /**
     * A missing file and a read failure both give zero bytes, so construction goes on and an empty
     * file is written.
     */
    private static byte[] loadPageContents(File pageFile) {
        if (pageFile != null) {
            try {
                return Files.toByteArray(pageFile);
            } catch (IOException e) {
                return new byte[0];
            }
        }
        return new byte[0];
    }

    private static String getTransactionStoreLocation(PageMeta pageMeta) {
        return pageMeta.getFileName();
    }

}
