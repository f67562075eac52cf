/*
 * Queues a TaxonomyWorker on the current thread's transaction for both deploy and undeploy,
 * telling them apart by DeployMode. The URI's item type is passed through because this handler
 * serves more than one item type.
 */
package com.telmerex.storage.deploy;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.TypeHandler;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.deploy.workers.TaxonomyWorker;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves taxonomies in the database.
 */
public class TaxonomyHandler implements TypeHandler {

    private static final Logger LOG = LoggerFactory.getLogger(TaxonomyHandler.class);

    @Override
    public void deploy(TCDURI itemURI, Object item, File taxonomyFile) throws StorageException {
        TransactionLog transactionLog = LocalThreadTransaction.get();
        LOG.debug("Active thread transaction: " + transactionLog.getTransactionId());
        // The item is cast to a raw List and handed over unchecked. A non-List item throws
        // ClassCastException, and the taxonomy file argument is not read.
        transactionLog.addTransactionWorker(new TaxonomyWorker(TransactionLogItemWorker.DeployMode.DEPLOY,
                transactionLog.getTransactionId(), itemURI.getPublicationId(), itemURI.getItemId(),
                itemURI.getItemType(), (List) item));
    }

    @Override
    public void undeploy(TCDURI itemURI) throws StorageException {
        TransactionLog transactionLog = LocalThreadTransaction.get();
        LOG.debug("Active thread transaction: " + transactionLog.getTransactionId());
        // Undeploy builds the worker without any item data, only the ids and item type from the
        // URI.
        transactionLog.addTransactionWorker(new TaxonomyWorker(TransactionLogItemWorker.DeployMode.UNDEPLOY,
                transactionLog.getTransactionId(), itemURI.getPublicationId(), itemURI.getItemId(),
                itemURI.getItemType()));
    }
}
