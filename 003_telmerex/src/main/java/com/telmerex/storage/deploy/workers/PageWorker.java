package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.data.CharacterData;
import com.telmerex.data.CharacterDataString;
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
import java.nio.charset.Charset;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Worker for Page Deployment/Undeployment
 *
 */
public class PageWorker extends ContentWorker {

    /**
     * The serial ID
     */
    private static final long serialVersionUID = -3462933418871113455L;

    /** The page meta. */
    private PageMeta pageMeta;

    /** The link info. */
    private List<LinkInfo> linkInfo;

    /**
     * the charset name encoding used to stream the page if this information
     * is not available the page cannot be read!
     */
    private String charsetName;

	//Undeploy related fields.
	/** The publication id. */
    private int publicationId;
	
    /** The page id. */
    private int pageId;	
	

    /**
     * If this constructor is used, this implies the passed page will be deployed.
     *
     * @param pageMeta            The meta object for the page
     * @param pageData            The page character data, used for its charset name
     * @param linkInfo            The linked items for the page
     * @param content             The page content
     * @param transactionId       The transaction id
     * @param transactionsFolder  The folder holding the transactions
     * @param contentReader       the function that reads the content from a file
     * @param contentWriter       the function that writes the content to a file
     * @throws StorageException When there is a problem building the item location
     */
    public PageWorker(PageMeta pageMeta, CharacterData pageData,
                      List<LinkInfo> linkInfo, byte[] content,
                      String transactionId,
                      File transactionsFolder, Function<File, byte[]> contentReader, BiConsumer<File, byte[]> contentWriter) throws StorageException {
        // getTransactionStoreLocation must be static because it runs in the super call, before
        // this instance exists; the stored content is filed under the page's file name.
        super(transactionId, getTransactionStoreLocation(pageMeta), transactionsFolder, content, contentReader, contentWriter);
        this.pageMeta = pageMeta;
        this.linkInfo = linkInfo;
        // Only the charset name is kept from pageData, so pageData must not be null.
        charsetName = pageData.getCharsetName();
    }

    /**
     * If this constructor is used, this implies the passed page will be
     * undeployed.
     *
     * @param publicationId - The publication id
     * @param pageId        - The page id
     * @param transactionId - The transaction id
     */
    public PageWorker(int publicationId, int pageId, String transactionId) {
        super(transactionId);
        this.publicationId = publicationId;
        this.pageId = pageId;
    }

    /**
     * This method is responsible for deploying pages into the storage. In
     * order to do so, we build an instance of CharacterData from the stored
     * contents and we use this to create/update the page in the storage. It
     * also updates the item and LinkInfo tables of the storage.
     *
     * @throws ProcessingException When there is a problem reading the page contents
     * @throws StorageException    When there is a problem storing the page contents
     *                             or referenced objects thereof
     */
    @Override
    public void doDeploy() throws ProcessingException, StorageException {
        // With no charset name, the bytes are decoded with the platform default charset; an
        // unknown name makes Charset.forName throw. The same name, possibly null, is passed on
        // with the text.
        CharacterData pageData = new CharacterDataString(
                pageMeta.getNamespaceId(), pageMeta.getPublicationId(),
                pageMeta.getItemId(), charsetName == null ? new String(readContents())
                        : new String(readContents(), Charset.forName(charsetName)), charsetName);

        // The extension keeps its dot, so "/pub/index.html" gives ".html". A path without any dot
        // makes lastIndexOf return -1, and substring then throws.
        String fullPagePath = getItemLocation().getPath();
        // Getting the page extension from pagePath.
        String pageExtension = fullPagePath
                .substring(fullPagePath.lastIndexOf("."));
        int publicationId = pageMeta.getPublicationId();
        // Checks for the pageExtension for PageDAO.
        PageDAO pageDAO = (PageDAO) StorageManagerFactory.getDAOForTransaction(
                publicationId, StorageTypeMapping.PAGE, pageExtension,
                getTransactionId());
        ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(
                publicationId, StorageTypeMapping.PAGE_META,
                getTransactionId());
        // The stored meta is read before anything is written, because it is the only source for
        // the old file name, the first publish date and the old keyword state.
        PageMeta originalPageMeta = (PageMeta) itemDAO.findByPrimaryKey(
                publicationId, pageMeta.getItemId(), ItemTypeSelector.PAGE);

        // An existing page keeps its first publish date and is updated from its old file name to
        // the new one; a page not yet stored is created.
        if (originalPageMeta != null) {
            pageMeta.setInitialPublishDate(originalPageMeta
                    .getInitialPublishDate());
            pageDAO.update(pageData, originalPageMeta.getFileName(),
                    pageMeta.getFileName());
        } else {
            pageDAO.create(pageData, pageMeta.getFileName());
        }

        // originalPageMeta is still the state from before this store, so the keyword counters
        // compare old and new; it is null for a new page.
        itemDAO.store(pageMeta);
        TaxonomyCounterService.updateKeywordsReferenceCount(originalPageMeta, pageMeta, getTransactionId());
        LinkInfoDAO linkInfoDAO = (LinkInfoDAO) StorageManagerFactory
                .getDAOForTransaction(publicationId, StorageTypeMapping.LINK_INFO, getTransactionId());
        linkInfoDAO.storeByPage(publicationId, pageMeta.getItemId(),
                pageMeta.getUrl(), linkInfo);
    }

    /**
     * Undeploys this worker
     *
     * @throws ProcessingException when there is a problem processing the undeployment
     * @throws StorageException    when there is a problem removing this item from storage
     */
    public void doUnDeploy() throws ProcessingException, StorageException {
        ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(
                publicationId, StorageTypeMapping.PAGE_META, getTransactionId());
        // The meta is read before the item row is removed, since its file name and keywords are
        // needed after the removal.
        PageMeta pageMeta = (PageMeta) itemDAO.findByPrimaryKey(publicationId,
                pageId, ItemTypeSelector.PAGE);

        // remove page linkInfo
        LinkInfoDAO linkInfoDAO = (LinkInfoDAO) StorageManagerFactory
                .getDAOForTransaction(publicationId, StorageTypeMapping.LINK_INFO, getTransactionId());
        linkInfoDAO.removeByPage(publicationId, pageId);

        // Remove page item
        itemDAO.remove(publicationId, pageId, ItemTypeSelector.PAGE);

        // When no meta is found the extension stays null; the DAO is still requested, but nothing
        // is removed through it and no counters change.
        String fileExtension = null;
        if (pageMeta != null) {
            // Getting the page extension from pagePath.
            String pagePath = pageMeta.getFileName();
            fileExtension = pagePath.substring(pagePath.lastIndexOf("."));
        }

        PageDAO pageDAO = (PageDAO) StorageManagerFactory.getDAOForTransaction(
                publicationId, StorageTypeMapping.PAGE, fileExtension,
                getTransactionId());
        if (pageMeta != null) {
            pageDAO.remove(publicationId, pageId, pageMeta.getFileName());
            // Passing null as the new state tells the counter service the page no longer exists.
            TaxonomyCounterService.updateKeywordsReferenceCount(pageMeta, null, getTransactionId());
        }


    }

    /**
     * @return the content type of this worker
     */
    @Override
    protected String getContentType() {
        return "pages";
    }

    /**
     * helper method to get the location of this item in the serialization
     *
     * @param pageMeta the meta of the page
     * @return the location, which is the file name of the page
     */
    private static String getTransactionStoreLocation(final PageMeta pageMeta) {
        String content = pageMeta.getFileName();
        return content;
    }
}
