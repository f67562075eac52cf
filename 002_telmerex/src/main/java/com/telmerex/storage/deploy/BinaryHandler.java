/*
 * Turns a deployed binary into queued work instead of writing it directly. deploy reads the file's
 * bytes, checks that the binary path has an extension, and adds a BinaryWorker to the current
 * thread's transaction carrying the content, the mapped metadata and the variant. undeploy adds a
 * BinaryWorker built from ids alone. Both methods call getTransactionId on the result of
 * LocalThreadTransaction.get, so a transaction must already be bound to the thread.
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
 * Type handler for binary content deployment
 * 
 */
public class BinaryHandler implements TypeHandler {
    private static Logger log = LoggerFactory.getLogger(BinaryHandler.class);

    @Override
    public void deploy(TCDURI binaryMetaURI, Object item, File file) throws StorageException {
        log.debug("BinaryHandler.deploy got Item: " + item.getClass().getName()
                + " == " + item);
        Binary binary = (Binary)item;
        BinaryMeta binaryMeta = binary.getBinaryMetaFacade();
        byte[] contents = null;
        try {
            // The whole file is loaded into memory. A read failure is logged with its cause and
            // rethrown as a StorageException.
            contents = Files.toByteArray(file);
        } catch (IOException e) {
            log.error("Could not read content of file at " + file.getAbsolutePath(), e);
            throw new StorageException("Could not read content of file at " + file.getAbsolutePath());
        }
        // The content is keyed by the publication, item and variant ids from the URI, with the
        // item id narrowed to int.
        BinaryContent binaryContent = new BinaryContent(binaryMetaURI.getPublicationId(),
                                              (int) binaryMetaURI.getItemId(), binaryMetaURI.getVariantId(), contents);
        String binaryPath = binaryMeta.getPath();
        int extensionIndex = binaryPath.lastIndexOf(".");
        // Index 0 is rejected along with -1, so a path like ".bin" fails. For "images/logo.png"
        // the index is 11, and the extension kept is ".png", dot included.
        if (extensionIndex > 0) {
            String fileExtension = binaryPath.substring(extensionIndex);
            com.telmerex.storage.BinaryMeta bm = MapperFactory.mapBinaryMeta(binaryMeta);
            BinaryVariant bv = MapperFactory.mapBinaryVariant(binaryMeta);

            TransactionLog transaction = LocalThreadTransaction.get();
            log.debug("Active thread transaction: " + transaction.getTransactionId());
                  transaction.addTransactionWorker(new BinaryWorker(transaction.getTransactionId(),
                binaryContent, bm, bv, fileExtension, binaryPath, transaction.getTransactionsFolder()));
        } else {
            throw new StorageException("Couldn't store binary because provided filename doesn't have an extension");
        }
    }

    @Override
    public void undeploy(TCDURI binaryMetaURI) throws StorageException {
        TransactionLog transaction = LocalThreadTransaction.get();
        log.debug("Active thread transaction: " + transaction.getTransactionId());
        transaction.addTransactionWorker(new BinaryWorker(transaction.getTransactionId(),
                binaryMetaURI.getPublicationId(), (int) binaryMetaURI.getItemId(), binaryMetaURI.getVariantId()));
    }
}
