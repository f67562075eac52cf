package com.telmerex.storage.deploy;

import com.telmerex.broker.StorageException;
import com.telmerex.data.CharacterData;
import com.telmerex.data.CharacterDataString;
import com.telmerex.deployer.TypeHandler;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.deploy.workers.PageWorker;
import com.telmerex.storage.namespace.NamespaceLoader;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.ComponentPresentationKey;
import com.telmerex.transport.transportpackage.Page;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PageHandler is an implementation of Deployers Type Handler interface for Pages
 * When "deploy" or "undeploy" methods are passed a corresponding "Transaction log item work" instance
 * are added to an active thread transaction.
 */
public class PageHandler implements TypeHandler {
    private static final Logger LOG = LoggerFactory.getLogger(PageHandler.class);

    /**
     * Processes page deployment event.
     *
     * @param pageMetaURI          Linkable URI of the Page data.
     * @param incomingDataInstance Instance of the body JAXB type.
     * @param incomingData         File containing temporary page
     * @param incomingDataReader   Function that returns contents of the real file from
     *                             provided temporary file.
     * @param incomingDataWriter   BiConsumer that writes content to the real file from provided temporary file.
     * @throws StorageException When calling the data access layer results in an error.
     */
    public void deploy(TCDURI pageMetaURI,
                       Object incomingDataInstance,
                       File incomingData,
                       Function<File, byte[]> incomingDataReader,
                       BiConsumer<File, byte[]> incomingDataWriter) throws StorageException {

        int namespaceId = NamespaceLoader.getInstance().getNamespaceId();
        TransactionLog transactionLog = LocalThreadTransaction.get();

        String transactionId = transactionLog.getTransactionId();
        Page page = (Page) incomingDataInstance;
        // incomingData and page.getId() must be non-null, because this message is built even when
        // debug logging is off.
        LOG.debug("Deploying page:" + page.getId() + " file:" + incomingData.getAbsoluteFile());

        byte[] contents = incomingDataReader.apply(incomingData);
        // Text is decoded with the page charset when one is set, otherwise with the platform
        // default. An illegal or unsupported charset name throws an unchecked exception from
        // Charset.forName.
        CharacterData characterData = new CharacterDataString(namespaceId,
                pageMetaURI.getPublicationId(),
                (int) pageMetaURI.getItemId(),
                page.getCharsetName() == null ? new String(contents)
                        : new String(contents, Charset.forName(page.getCharsetName())),
                page.getCharsetName());

        // Custom metadata goes to the DAO directly, outside the queued worker.
        ItemDAO idao = (ItemDAO)StorageManagerFactory.getDAO(pageMetaURI.getPublicationId(), StorageTypeMapping.PAGE_META);
        idao.setFullCustomMeta(page.getPageMetaFacade());

        //Wrap the old format to the new format of the DAO
        PageMeta pageMeta = new com.telmerex.storage.PageMeta(page.getPageMetaFacade());


        // The worker gets both the decoded text and the raw bytes, plus the reader and writer.
        PageWorker pageWorker = new PageWorker(pageMeta, characterData, getLinkInfo(page),
                contents, transactionId, transactionLog.getTransactionsFolder(),
                incomingDataReader, incomingDataWriter);
        transactionLog.addTransactionWorker(pageWorker);
    }

    /**
     * Processes undeployment event.
     *
     * @param pageMetaURI Linkable URI of the MetaData data.
     * @throws StorageException When calling the data access layer results in an error.
     */
    public void undeploy(TCDURI pageMetaURI) throws StorageException {
        TransactionLog transactionLog = LocalThreadTransaction.get();
        transactionLog.addTransactionWorker(new com.telmerex.storage.deploy.workers.PageWorker(
                pageMetaURI.getPublicationId(),
                (int) pageMetaURI.getItemId(),
                transactionLog.getTransactionId()));
    }

    /**
     * Builds one link per presentation key, in iterator order, with positions counted from 0, so
     * three keys give positions 0, 1 and 2. All links share the page id, publication id and URL.
     */
    private List<LinkInfo> getLinkInfo(Page page) {
        List<LinkInfo> componentLinkInfos = new ArrayList<>();
        Iterator<ComponentPresentationKey> i = page.getComponentPresentationKeys();
        int pos = 0;
        while (i.hasNext()) {
            ComponentPresentationKey key = i.next();
            LinkInfo linkInfo = new LinkInfo();
            linkInfo.setComponentPosition(pos);
            linkInfo.setPageId(page.getId().getItemId());
            try {
                // A failed lookup is only logged. The link keeps LinkInfo's default namespace and
                // the loop goes on.
                linkInfo.setNamespaceId(NamespaceLoader.getInstance().getNamespaceId());
            } catch (StorageException e) {
                LOG.error("Unable to determine the namespace id");
            }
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
