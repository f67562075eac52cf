/*
 * Queues storage work for a deployed binary on the calling thread's transaction instead of writing
 * storage directly. deploy reads the whole file into memory and wraps it with the URI's
 * publication, item and variant ids. It then maps the Binary's metadata to storage metadata and
 * variant objects and requires the metadata path to have an extension. undeploy queues a
 * BinaryWorker built only from the URI's ids.
 */
package com.telmerex.storage.deploy;

import com.google.common.io.Files;
import com.telmerex.broker.StorageException;
import com.telmerex.deployer.TypeHandler;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.meta.BinaryMeta;
import com.telmerex.storage.BinaryContent;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.deploy.workers.BinaryWorker;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.Binary;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deployer file -> database component binary storage.
 */

public class BinaryHandler implements TypeHandler {

    private static final Logger LOG = LoggerFactory.getLogger(BinaryHandler.class);

    /**
     * Constructor.
     */
    public BinaryHandler() {
    }

    /**
     * Reads the binary file and adds a BinaryWorker for it to the active transaction.
     *
     * @param binaryMetaURI contains the key data, such as componentId, publicationId
     * @param item          the Binary holding the binary metadata
     * @param file          file, to be read.
     * @throws StorageException - throws this exception when the binary path has no file extension.
     */
    @Override
    public void deploy(TCDURI binaryMetaURI, Object item, File file)
            throws StorageException {
        // item must be non-null, since its class name is read for this log before the cast. Any
        // type other than Binary fails the cast on the next line with ClassCastException.
        LOG.debug("BinaryHandler.deploy got Item: " + item.getClass().getName() +
                " == " + item);
        Binary binary = (Binary) item;
        BinaryMeta binaryMeta = binary.getBinaryMetaFacade();

        byte[] contents = null;
        try {
            // The whole file is loaded into a byte array, so memory use grows with the binary's
            // size. A read failure is logged here with its stack trace because the
            // StorageException thrown below does not carry the cause.
            contents = Files.toByteArray(file);
        } catch (IOException e) {
            LOG.error("Could not read content of file at " + file.getAbsolutePath(), e);
            throw new StorageException("Could not read content of file at " + file.getAbsolutePath());
        }
        BinaryContent binaryContent = new BinaryContent(binaryMetaURI.getPublicationId(),
                (int) binaryMetaURI.getItemId(), binaryMetaURI.getVariantId(), contents);
        String binaryPath = binaryMeta.getPath();

        // The extension comes from the metadata path, not the file on disk, and keeps the dot. For
        // 'images/logo.png', lastIndexOf gives 11 and the extension is '.png'. A path with no dot
        // gives -1, and one whose only dot is at index 0 gives 0; both fall to the else branch and
        // throw.
        int extensionIndex = binaryPath.lastIndexOf(".");
        if (extensionIndex > 0) {
            String fileExtension = binaryPath.substring(extensionIndex);
            com.telmerex.storage.BinaryMeta bm
                    = MapperFactory.mapBinaryMeta(binaryMeta);
            BinaryVariant bv = MapperFactory.mapBinaryVariant(binaryMeta);

            TransactionLog transaction = LocalThreadTransaction.get();
            LOG.debug("Active thread transaction: " + transaction.getTransactionId());
            transaction.addTransactionWorker(
                    new BinaryWorker(transaction.getTransactionId(),
                            binaryContent, bm, bv, fileExtension, binaryPath,
                            transaction.getTransactionsFolder())
            );
        } else {
            // we cannot continue without a proper file extension.
            throw new StorageException("Couldn't store binary because provided filename doesn't have an extension");
        }

    }

    /**
     * Queues a removal worker keyed only by the publication, item and variant ids; no file or
     * metadata is read.
     */
    @Override
    public void undeploy(TCDURI binaryMetaURI) throws StorageException {
        TransactionLog transaction = LocalThreadTransaction.get();
        LOG.debug("Active thread transaction: " + transaction.getTransactionId());
        transaction.addTransactionWorker(
                new BinaryWorker(transaction.getTransactionId(),
                        binaryMetaURI.getPublicationId(),
                        (int) binaryMetaURI.getItemId(),
                        binaryMetaURI.getVariantId())
        );
    }
}
