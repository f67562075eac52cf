package com.telmerex.storage.deploy;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.TypeHandler;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.Publication;
import com.telmerex.storage.deploy.workers.PublicationWorker;
import com.telmerex.storage.namespace.NamespaceLoader;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PublicationHandler is an implementation of Deployers Type Handler interface.
 * When "deploy" or "undeploy" methods are passed a corresponding "Transaction log item work" instance
 * are added to an active thread transaction.
 */
class PublicationHandler implements TypeHandler {
    private static final Logger LOG = LoggerFactory.getLogger(PublicationHandler.class);

    /**
     * Processes publication deployment event.
     *
     * @param publicationURI       Linkable URI of the publication data.
     * @param incomingDataInstance Instance of the body JAXB type.
     * @param incomingData         File containing temporary publication file
     * @param incomingDataReader   Function that returns contents of the real file from
     *                             provided temporary file.
     * @param incomingDataWriter   BiConsumer that writes content to the real file from provided temporary file.
     * @throws StorageException When calling the data access layer results in an error.
     */
    public void deploy(TCDURI publicationURI,
                       Object incomingDataInstance,
                       File incomingData,
                       Function<File, byte[]> incomingDataReader,
                       BiConsumer<File, byte[]> incomingDataWriter) throws StorageException {

        // The incoming instance is already the storage Publication and is queued without mapping.
        // The file and reader are not read.
        Publication publication = (Publication) incomingDataInstance;
        // Placeholder logging defers the publication's toString until debug is enabled.
        LOG.debug("PublicationHandler deploying publication: {}", publication);
        // The worker is queued on the transaction bound to the current thread, and nothing is
        // stored here.
        TransactionLog transactionLog = LocalThreadTransaction.get();
        PublicationWorker publicationWorker = new PublicationWorker(transactionLog.getTransactionId(), publication);
        transactionLog.addTransactionWorker(publicationWorker);
    }

    /**
     * Processes publication undeployment event.
     *
     * @param publicationURI Linkable URI of the publication data.
     * @throws StorageException When calling the data access layer results in an error.
     */
    public void undeploy(TCDURI publicationURI) throws StorageException {
        NamespaceLoader.getInstance().getNamespaceId();
        LOG.debug("PublicationHandler undeploying publication: " + publicationURI.toString());
        TransactionLog transactionLog = LocalThreadTransaction.get();
        // Undeploy identifies the publication by its id alone.
        PublicationWorker publicationWorker = new PublicationWorker(transactionLog.getTransactionId(), publicationURI.getPublicationId());
        transactionLog.addTransactionWorker(publicationWorker);
    }
}
