package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.util.URIUtils;

import java.io.File;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract Worker for all derivatives that store their content in the transaction folder.
 */
abstract class ContentWorker extends TransactionLogItemWorker {

    private static final Logger LOG = LoggerFactory.getLogger(ContentWorker.class);

    private static final long serialVersionUID = -774198822330678254L;

    private File itemLocation;


    /**
     * Constructor for the deploy transaction.
     *
     * @param theTransaction          Represents the current transaction.
     * @param theTransportLocation    The location of the content within the transaction folder
     * @param theTransactionsFolder   The folder to store the contents of the transaction log
     * @param theContentsOfResource   The contents of the resource
     * @param contentReader           function to read the contents of the item.
     * @param contentWriter           writer for the contents of the item.
     */
    protected ContentWorker(final String theTransaction, final String theTransportLocation, File theTransactionsFolder,
                            final byte[] theContentsOfResource, final Function<File, byte[]> contentReader,
                            final BiConsumer<File, byte[]> contentWriter) throws StorageException {
        super(DeployMode.DEPLOY, theTransaction, contentReader, contentWriter);
        // Layout is folder/fileSafe(transactionId)/contentType/transportLocation. Example: "tx",
        // "tx1", "binaries", "img/a.png" gives tx/tx1/binaries/img/a.png. getContentType() runs
        // here, before subclass fields are set, so overrides must return a constant.
        this.itemLocation = new File(theTransactionsFolder + File.separator + URIUtils.createFileSafeName(getTransactionId())
                           + File.separator + getContentType() + File.separator + theTransportLocation);
        // The content is written during construction, and afterwards the worker keeps only its
        // location.
        contentWriter.accept(itemLocation, theContentsOfResource);
    }

    /**
     * Constructor for the undeploy transaction.
     * @param theTransaction Represents the current transaction.
     */
    protected ContentWorker(final String theTransaction) {
        // itemLocation stays null in undeploy mode, so readContents must not be used there.
        super(DeployMode.UNDEPLOY, theTransaction);
    }

    /**
     * Returns the physical location of the content.
     * @return Physical location of the content.
     */
    protected File getItemLocation() {
        return itemLocation;
    }

    /**
     * Reads the stored content from the transaction logs.
     *
     * @return The read resource.
     */
    protected byte[] readContents() {
        // Reads whatever file is at itemLocation, using the reader passed at construction.
        return contentReader.apply(itemLocation);
    }

    /**
     * Method should return a unique key which identifies the type of content which is stored by this worker type.
     * @return type of content stored by this worker.
     */
    protected abstract String getContentType();
}
