/*
 * Stores a page's metadata on deploy, or deletes it by publication and page id on undeploy,
 * through the PAGE_META DAO bound to the worker's transaction. The deploy constructor sets only
 * pageMeta and the undeploy constructor sets only the two ids, so each method needs a worker built
 * by the matching constructor.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ItemTypeSelector;

/**
 * Workers which deals with PageMeta.
 */
public class PageMetaWorker extends TransactionLogItemWorker {

    /**
     * Null on an undeploy worker, while the two ids below stay zero on a deploy worker.
     */
    private PageMeta pageMeta;
    private int publicationId;
    private int pageId;

    /**
     * constructor for store transaction.
     *
     * @param theTransaction  the transaction
     * @param pageMeta        pageMeta
     */
    public PageMetaWorker(final String theTransaction, final PageMeta pageMeta) {
        super(DeployMode.DEPLOY, theTransaction);
        this.pageMeta = pageMeta;
    }

    /**
     * constructor for remove transaction.
     *
     * @param theTransaction      the transaction
     * @param thePublicationId    publication id
     * @param thePageId           page id
     */
    public PageMetaWorker(final String theTransaction, final int thePublicationId,
                          final int thePageId) {
        super(DeployMode.UNDEPLOY, theTransaction);
        this.publicationId = thePublicationId;
        this.pageId = thePageId;
    }


    @Override
    protected void doDeploy() throws ProcessingException, StorageException {
        // The DAO is chosen by the page's own publication id, so deploy needs no separate id
        // field.
        ItemDAO<PageMeta> pageMetaDAO = StorageManagerFactory.getDAOForTransaction(pageMeta.getPublicationId(),
                                                                                   StorageTypeMapping.PAGE_META,
                                                                                   getTransactionId());
        pageMetaDAO.store(pageMeta);
    }

    @Override
    protected void doUnDeploy() throws ProcessingException, StorageException {
        ItemDAO<PageMeta> pageMetaDAO = StorageManagerFactory.getDAOForTransaction(this.publicationId,
                                                                                   StorageTypeMapping.PAGE_META,
                                                                                   getTransactionId());
        // No lookup comes first, unlike in the component worker, so the remove is called whether
        // or not the page is stored.
        pageMetaDAO.remove(this.publicationId, this.pageId, ItemTypeSelector.PAGE);
    }
}
