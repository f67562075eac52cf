/*
 * Queues a PublicationWorker on the current thread's transaction: deploy passes the whole
 * Publication item, undeploy only the publication id from the URI. The file argument is not read.
 */
package com.telmerex.storage.deploy;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.TypeHandler;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.Publication;
import com.telmerex.storage.deploy.workers.PublicationWorker;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.util.TCDURI;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PublicationHandler implements TypeHandler {
    private static final Logger LOG = LoggerFactory.getLogger(PublicationHandler.class);

    @Override
    public void deploy(TCDURI publicationURI, Object item, File file) throws StorageException {
        // item must be a storage Publication, or the cast throws ClassCastException.
        Publication publication = (Publication) item;

        LOG.debug("PublicationHandler deploying publication: {}", publication);

        // Uses whatever transaction LocalThreadTransaction holds for the calling thread.
        TransactionLog transaction = LocalThreadTransaction.get();
        transaction.addTransactionWorker(
                new PublicationWorker(transaction.getTransactionId(),
                        publication)
        );
    }

    @Override
    public void undeploy(TCDURI publicationURI) throws StorageException {
        // Removal is keyed by the publication id alone.
        LOG.debug("PublicationHandler undeploying publication: " + publicationURI.toString());
        TransactionLog transaction = LocalThreadTransaction.get();
        transaction.addTransactionWorker(
                new PublicationWorker(transaction.getTransactionId(),
                        publicationURI.getPublicationId())
        );
    }
}
