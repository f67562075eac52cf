/*
 * Deploys or undeploys a page through broker home objects obtained from HomeFactory, while link
 * info still goes through a LinkInfoDAO from StorageManagerFactory. Deploy builds character data
 * from the given file and updates or creates the page content depending on whether earlier
 * metadata exists. It then writes the metadata, mapped to the broker's PageMeta type, and stores
 * the links. Undeploy works from the page URI alone, removing dynamic links, link info, metadata
 * and finally the content. Unlike the transaction-bound workers, it fetches its DAOs without a
 * transaction id.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.HomeFactory;
import com.telmerex.broker.StorageException;
import com.telmerex.broker.pages.PageHome;
import com.telmerex.broker.pages.meta.PageMetaHome;
import com.telmerex.data.CharacterData;
import com.telmerex.data.CharacterDataFile;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.DynamicLinkDAO;
import com.telmerex.storage.dao.LinkInfoDAO;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.util.TCMURI;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageLegacyWorker extends TransactionLogItemWorker {

    private final static Logger log = LoggerFactory.getLogger(PageLegacyWorker.class);

    private static final long serialVersionUID = -657449645912926552L;
    private File pageFile;
    private PageMeta pageMeta;
    /**
     * Set only by the undeploy constructor, while the file, metadata, charset, path and links are
     * set only by the deploy constructor.
     */
    private TCDURIWrapper pageURI;
    private String charsetName;
    /**
     * The location where page content is written, passed separately from the metadata's own
     * fields.
     */
    private String path;
    private ArrayList<LinkInfo> links;


    public PageLegacyWorker(File pageFile,
                            PageMeta pageMeta,
                            String charsetName,
                            String path,
                            ArrayList<LinkInfo> links,
                            String transaction) {
        super(DeployMode.DEPLOY, transaction);
        this.pageFile = pageFile;
        this.pageMeta = pageMeta;
        this.charsetName = charsetName;
        this.path = path;
        this.links = links;
    }

    public PageLegacyWorker(TCDURIWrapper pageURI, String transaction) {
        super(DeployMode.UNDEPLOY, transaction);
        this.pageURI = pageURI;
    }

    protected void doDeploy() throws ProcessingException, StorageException {
        CharacterData pageData = new CharacterDataFile(pageMeta.getPublicationId(), pageMeta.getItemId(), pageFile, charsetName);
        PageMetaHome oldPageMetaHome;

        oldPageMetaHome = (PageMetaHome) HomeFactory.findHome(1168231104576L);
        PageHome ph = (PageHome) HomeFactory.findHome(64L);

        // Existing metadata decides between update and create, and its path lets the content be
        // moved when the new path differs.
        com.telmerex.meta.PageMeta originalPageMeta = oldPageMetaHome.findByPrimaryKey(pageMeta.getPublicationId(), pageMeta.getItemId());

        if (originalPageMeta != null) {
            // The initial publish date is copied before mapping at the create call, so the stored
            // metadata keeps the page's first publish date.
            pageMeta.setInitialPublishDate(originalPageMeta.getInitialPublicationDate());
            ph.update(pageData, originalPageMeta.getPath(), path);
        } else {
            ph.create(pageData, path);
        }
        oldPageMetaHome.create((com.telmerex.meta.PageMeta) MapperFactory.mapItemMetaInstance(pageMeta));

        LinkInfoDAO linkInfoDAO = (LinkInfoDAO) StorageManagerFactory.getDAO(pageMeta.getPublicationId(), StorageTypeMapping.LINK_INFO);
        linkInfoDAO.storeByPage(pageMeta.getPublicationId(), pageMeta.getItemId(), pageMeta.getUrl(), links);
    }

    protected void doUnDeploy() throws ProcessingException, StorageException {
        PageMetaHome oldPageMetaHome = (PageMetaHome) HomeFactory.findHome(1168231104576L);
        PageHome ph = (PageHome) HomeFactory.findHome(64L);

        // Get the current page object from the store as we only have its ID
        com.telmerex.meta.PageMeta pageMeta = oldPageMetaHome.findByPrimaryKey(pageURI.getTCDURI().getPublicationId(), (int) pageURI.getTCDURI().getItemId());

        // If the dynamic link DAO cannot be obtained, the error is logged at debug level and
        // undeploy goes on.
        try{
            DynamicLinkDAO dlDAO = (DynamicLinkDAO) StorageManagerFactory.getDAO(pageURI.getTCDURI().getPublicationId(), StorageTypeMapping.DYNAMIC_LINK);
            // Item id and item type are narrowed to int for TCMURI, as they are for the other
            // removal calls.
            dlDAO.remove(new TCMURI(pageURI.getTCDURI().getPublicationId(),(int) pageURI.getTCDURI().getItemId(),(int) pageURI.getTCDURI().getItemType(),0));
        }catch (StorageException se){
            log.debug("Error looking up the dynamic link dao");
        }

        LinkInfoDAO linkInfoDAO = (LinkInfoDAO) StorageManagerFactory.getDAO(pageURI.getTCDURI().getPublicationId(), StorageTypeMapping.LINK_INFO);
        linkInfoDAO.removeByPage(pageURI.getTCDURI().getPublicationId(), (int) pageURI.getTCDURI().getItemId());

        // The metadata is removed before the content, but the copy read above still holds the path
        // the content removal needs.
        oldPageMetaHome.remove(pageURI.getTCDURI().getPublicationId(), (int) pageURI.getTCDURI().getItemId());
        // Without stored metadata the content path is unknown, so content removal is skipped.
        if (pageMeta != null) {
            ph.remove(pageURI.getTCDURI().getPublicationId(), (int) pageURI.getTCDURI().getItemId(), pageMeta.getPath());
        }

    }


}
