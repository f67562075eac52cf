package com.telmerex.storage.deploy;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.TypeHandler;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.meta.BinaryMeta;
import com.telmerex.storage.BinaryContent;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.deploy.workers.BinaryWorker;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.storage.namespace.NamespaceLoader;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.Binary;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BinaryHandler is an implementation of Deployers Type Handler interface for Binaries
 * When "deploy" or "undeploy" methods are passed a corresponding "Transaction log item work" instance
 * are added to an active thread transaction.
 */
public class BinaryHandler implements TypeHandler {
    private static final Logger LOG = LoggerFactory.getLogger(BinaryHandler.class);

    /**
     * Processes Binary deployment event.
     *
     * @param binaryMetaURI        Linkable URI of the Binary data.
     * @param incomingDataInstance Instance of the body JAXB type.
     * @param contents             File containing temporary binary file
     * @param contentReader        Function that returns contents of the real file from
     *                             provided temporary file.
     * @param contentWriter        BiConsumer that writes content to the real file from provided temporary file.
     * @throws StorageException When calling the data access layer results in an error.
     */
    public void deploy(TCDURI binaryMetaURI, Object incomingDataInstance, File contents,
                       Function<File, byte[]> contentReader, BiConsumer<File, byte[]> contentWriter) throws StorageException {
        // The cast below requires a Binary. A null instance already fails here on getClass(), and
        // any other type fails the cast with ClassCastException.
        LOG.debug("BinaryHandler.deploy got Item: " + incomingDataInstance.getClass().getName() +
                " == " + incomingDataInstance);
        Binary binary = (Binary) incomingDataInstance;
        BinaryMeta binaryMeta = binary.getBinaryMetaFacade();
        //Wrap the old format into the new format of the DAO
        byte[] binaryContent = contentReader.apply(contents);
        BinaryContent bc = new BinaryContent(NamespaceLoader.getInstance().getNamespaceId(),
                binaryMetaURI.getPublicationId(),
                (int) binaryMetaURI.getItemId(),
                binaryMetaURI.getVariantId(),
                binaryContent);
        // The extension comes from the meta path, not from the temporary file.
        String myPath = binaryMeta.getPath();
        String fileExtension;
        // Only the last dot counts, and it must not be the first character. "/img/logo.png" gives
        // ".png" with the dot and "data.tar.gz" gives ".gz", while "README" (index -1) and
        // ".htaccess" (index 0) are rejected.
        int extensionIndex = myPath.lastIndexOf(".");
        if (extensionIndex > 0) {
            fileExtension = myPath.substring(extensionIndex);
        } else {
            // This is thrown before any worker is queued, so a rejected binary leaves the
            // transaction unchanged.
            throw new StorageException("Couldn't store binary because provided filename doesn't have an extension");
        }
        com.telmerex.storage.BinaryMeta bm = MapperFactory.mapBinaryMeta(binaryMeta);
        BinaryVariant bv = MapperFactory.mapBinaryVariant(binaryMeta);
        // Nothing is stored here. The worker is only queued on the transaction bound to the
        // current thread, together with the reader and writer it needs.
        TransactionLog transactionLog = LocalThreadTransaction.get();
        LOG.debug("Active thread transaction: " + transactionLog.getTransactionId());
        BinaryWorker binaryWorker = new BinaryWorker(transactionLog.getTransactionId(), bc, bm, bv, fileExtension, myPath,
                transactionLog.getTransactionsFolder(), contentReader, contentWriter);
        transactionLog.addTransactionWorker(binaryWorker);
    }

    /**
     * Processes Binary undeployment event.
     *
     * @param binaryMetaURI Linkable URI of the Binary data.
     * @throws StorageException When calling the data access layer results in an error.
     */
    public void undeploy(TCDURI binaryMetaURI) throws StorageException {
        TransactionLog transactionLog = LocalThreadTransaction.get();
        LOG.debug("Active thread transaction: " + transactionLog.getTransactionId());
        // Undeploy needs only the publication, item and variant ids, with no content or path.
        transactionLog.addTransactionWorker(new BinaryWorker(
                transactionLog.getTransactionId(),
                binaryMetaURI.getPublicationId(),
                (int) binaryMetaURI.getItemId(),
                binaryMetaURI.getVariantId()));
    }
}
