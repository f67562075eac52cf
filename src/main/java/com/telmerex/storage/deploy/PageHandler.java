/*
 * Turns a deployed page into one PageWorker on the current thread's transaction, or a removal
 * PageWorker on undeploy. deploy wraps the page file in a CharacterDataFile, using the page's
 * charset when given and the platform default otherwise. It completes the custom metadata on the
 * page's meta facade through the publication's page-meta ItemDAO and builds the list of component
 * presentation links on the page. The worker receives the file itself and the transaction folder
 * alongside this data.
 */
package com.telmerex.storage.deploy;

import com.telmerex.broker.StorageException;
import com.telmerex.data.CharacterData;
import com.telmerex.data.CharacterDataFile;
import com.telmerex.deployer.TypeHandler;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.deploy.workers.PageWorker;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.ComponentPresentationKey;
import com.telmerex.transport.transportpackage.Page;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageHandler implements TypeHandler {

    private static final Logger LOG = LoggerFactory.getLogger(PageHandler.class);

    @Override
    public void deploy(TCDURI pageMetaURI, Object item, File file)
            throws StorageException {
        TransactionLog transactionLog = LocalThreadTransaction.get();
        String transactionId = transactionLog.getTransactionId();

        Page page = (Page) item;
        // file must be non-null here, because its absolute path is concatenated into the message
        // even when debug logging is off.
        LOG.debug("Deploying page:" + page.getId() + " file:" + file.getAbsoluteFile());

        CharacterData pageData = null;
        String charsetName = page.getCharsetName();
        if (charsetName != null) {
            LOG.debug("Reading page using encoding " + charsetName);
            pageData = new CharacterDataFile(pageMetaURI.getPublicationId(), (int) pageMetaURI.getItemId(),
                    file, charsetName);
        } else {
            LOG.debug("Reading page using default platform encoding");
            pageData = new CharacterDataFile(pageMetaURI.getPublicationId(), (int) pageMetaURI.getItemId(),
                    file);
        }

        // Set the full custom meta on the page meta facade
        ItemDAO itemDAO = (ItemDAO)
                StorageManagerFactory.getDAO(pageMetaURI.getPublicationId(), StorageTypeMapping.PAGE_META);
        // setFullCustomMeta runs before PageMeta is built, so the PageMeta is constructed from the
        // facade as it stands after that call.
        itemDAO.setFullCustomMeta(page.getPageMetaFacade());
        PageMeta pageMeta = new PageMeta(page.getPageMetaFacade());

        transactionLog.addTransactionWorker(
                new PageWorker(pageMeta, pageData, getLinkInfo(page), file, transactionId,
                        transactionLog.getTransactionsFolder())
        );
    }

    @Override
    public void undeploy(TCDURI pageMetaURI) throws StorageException {
        TransactionLog transactionLog = LocalThreadTransaction.get();
        // Undeploy needs only the ids and item type from the URI; the item id and item type are
        // narrowed to int.
        transactionLog.addTransactionWorker(new PageWorker(pageMetaURI.getPublicationId(),
                (int) pageMetaURI.getItemId(), (int) pageMetaURI.getItemType(), transactionLog.getTransactionId()));
    }

    /**
     * Extract the CPs from page and map to LinkInfo.
     */
    private List<LinkInfo> getLinkInfo(Page page) {
        // Each link gets its zero-based position in iterator order, so a page with three
        // presentation keys yields positions 0, 1 and 2. All of them share the page's id,
        // publication and URL path. A page with no keys yields an empty list.
        List<LinkInfo> componentLinkInfos = new ArrayList<LinkInfo>();
        Iterator<ComponentPresentationKey> iterator = page.getComponentPresentationKeys();
        int pos = 0;
        while (iterator.hasNext()) {
            ComponentPresentationKey key = iterator.next();
            LinkInfo linkInfo = new LinkInfo();
            linkInfo.setComponentPosition(pos);
            linkInfo.setPageId(page.getId().getItemId());
            linkInfo.setPublicationId(page.getId().getPublicationId());
            linkInfo.setComponentId(key.getComponentId().getItemId());
            linkInfo.setTemplatePriority(key.getPriority());
            linkInfo.setTemplateId(key.getTemplateId().getItemId());
            linkInfo.setUrl(page.getURLPath());
            componentLinkInfos.add(linkInfo);
            pos++;
        }
        return componentLinkInfos;
    }

}
