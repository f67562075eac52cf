/*
 * Base for deploy workers that keep an item's bytes on disk while a transaction runs. The deploy
 * constructor writes the bytes at once into a folder built from the transaction id and the
 * subclass's content type, and remembers that path. Subclasses later read the bytes back with
 * readContents or open the file through getItemLocation. The undeploy constructor writes nothing,
 * so the path stays null in that mode.
 */
package com.telmerex.storage.deploy.workers;

import com.google.common.io.Files;
import com.telmerex.broker.StorageException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.util.FileUtils;
import com.telmerex.util.URIUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class ContentWorker extends TransactionLogItemWorker {

    private static final Logger LOG = LoggerFactory.getLogger(ContentWorker.class);
    private static final long serialVersionUID = -774198822330678254L;

    /**
     * A Worker with the DeployMode.DEPLOY mode.
     *
     * @param transactionId
     *            the transaction id of the transaction
     */
    protected ContentWorker(String transactionId, String transactionStoreLocation, File transactionsFolder, byte[] contents)
            throws StorageException {
        super(DeployMode.DEPLOY, transactionId);
        // This runs inside the constructor, so getContentType is called before the subclass's own
        // fields are set, and an override must not depend on them. A StorageException here stops
        // construction.
        saveContents(transactionsFolder, transactionStoreLocation, contents);
    }

    /**
     * A Worker with the DeployMode.UNDEPLOY mode.
     *
     * @param transactionId
     *            the transaction id of the transaction
     */
    protected ContentWorker(String transactionId) {
        super(DeployMode.UNDEPLOY, transactionId);
    }

    /**
     * Absolute path of the saved bytes. Only saveContents sets it, so it is null for undeploy
     * workers.
     */
    private String itemLocation;

    /**
     * Reads the whole saved file. A read failure is logged and gives an empty array instead of an
     * exception.
     */
    protected byte[] readContents() {
        try {
            return Files.toByteArray(new File(itemLocation));
        } catch (IOException e) {
            LOG.error("Could not load entity contents from location " + itemLocation + ". Assuming empty contents.", e);
            return new byte[0];
        }
    }

    private void saveContents(File transactionsFolder, String transactionStoreLocation, byte[] contents) throws StorageException {
        String rootLocation = transactionsFolder.getAbsolutePath();
        itemLocation = rootLocation + File.separator + URIUtils.createFileSafeName(getTransactionId()) + File.separator
                + getContentType() + File.separator + transactionStoreLocation;
        try {
            File binaryFileLocation = new File(itemLocation);
            // Creates every missing directory down to the file's parent, because the store
            // location may itself contain subfolders.
            binaryFileLocation.getParentFile().mkdirs();
            FileUtils.copy(new ByteArrayInputStream(contents), binaryFileLocation, true);
        } catch (IOException e) {
            LOG.error("Could not save entity contents to location " + itemLocation, e);
            throw new StorageException("Error saving contents.", e);
        }
    }

    protected String getItemLocation() {
        return itemLocation;
    }

    /**
     * Names the subfolder under the transaction folder. It is called during construction.
     */
    protected abstract String getContentType();
}
