/*
 * Stores or removes a page's metadata through the item DAO mapped to page metadata for the
 * publication and the transaction. Deploy mode keeps the whole PageMeta and takes the publication
 * id from it. Undeploy mode keeps only the publication and page ids, which are all the remove call
 * needs.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;

public class PageMetaWorker extends TransactionLogItemWorker {

    private PageMeta pageMeta;
    private int pageId;
    private int publicationId;

    public PageMetaWorker(String transactionId, PageMeta pageMeta) {
        super(DeployMode.DEPLOY, transactionId);
        this.pageMeta = pageMeta;
    }

    public PageMetaWorker(String transactionId, int publicationId, int pageId) {
        super(DeployMode.UNDEPLOY, transactionId);
        this.publicationId = publicationId;
        this.pageId = pageId;
    }

    @Override
    protected void doDeploy() throws ProcessingException, StorageException {
        ItemDAO pageMetaDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(pageMeta.getPublicationId(), StorageTypeMapping.PAGE_META,
                getTransactionId());
        pageMetaDAO.store(pageMeta);
    }

    @Override
    protected void doUnDeploy() throws ProcessingException, StorageException {
        ItemDAO pageMetaDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.PAGE_META,
                getTransactionId());
        // Both ids come straight from the constructor, and nothing is looked up before the
        // removal.
        pageMetaDAO.remove(publicationId, pageId);
    }

}
