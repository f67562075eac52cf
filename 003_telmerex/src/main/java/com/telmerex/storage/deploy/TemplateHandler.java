/*
 * Builds an XSLT content record from the template key and the file text, then queues it as a
 * template worker on the current thread's transaction log. Ids come from the template key on
 * deploy but from the URI on undeploy. The file's timestamp becomes the record's last-modified
 * date, falling back to the current time when reading it throws.
 */
package com.telmerex.storage.deploy;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.TypeHandler;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.XSLTContent;
import com.telmerex.storage.deploy.workers.TemplateWorker;
import com.telmerex.storage.namespace.NamespaceLoader;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.TemplateKey;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.util.Date;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateHandler implements TypeHandler {
    private static final Logger LOG = LoggerFactory.getLogger(TemplateHandler.class);

    @Override
    public void deploy(TCDURI templateURI,
                       Object jaxBInstance,
                       File contents,
                       Function<File, byte[]> reader,
                       BiConsumer<File, byte[]> writer) throws StorageException {
        TemplateKey templateKey = (TemplateKey) jaxBInstance;
        XSLTContent xslt = new XSLTContent();
        xslt.setXsltId(templateKey.getId().getItemId());
        xslt.setNamespaceId(NamespaceLoader.getInstance().getNamespaceId());
        // The file text is decoded with the platform default charset, because no charset is passed
        // here.
        xslt.setContent(new String(reader.apply(contents)));
        xslt.setPublicationId(templateKey.getId().getPublicationId());
        try {
            // File.lastModified returns 0 for a missing file or an I/O error rather than throwing,
            // which yields the epoch date; the catch handles only thrown exceptions such as a
            // SecurityException.
            xslt.setLastModified(new Date(contents.lastModified()));
        } catch (Exception e) {
            LOG.error("Cannot read last modified timestamp of {} file.", contents.getAbsolutePath());
            xslt.setLastModified(new Date());
        }
        LOG.debug("Storing XSLTContent " + xslt);

        TransactionLog transactionLog = LocalThreadTransaction.get();
        LOG.debug("Active thread transaction: {}.", transactionLog.getTransactionId());

        // Both calls read the same thread-bound log, so the worker is added to the transaction
        // whose id was logged above.
        TransactionLog workerTransactionLog = LocalThreadTransaction.get();
        TemplateWorker templateWorker = new TemplateWorker(workerTransactionLog.getTransactionId(), xslt);
        workerTransactionLog.addTransactionWorker(templateWorker);
    }

    @Override
    public void undeploy(TCDURI templateURI) throws StorageException {
        TransactionLog transactionLog = LocalThreadTransaction.get();
        // This undeploy constructor takes the namespace id first, then the transaction id,
        // publication id and item id (cast to int).
        TemplateWorker templateWorker = new TemplateWorker(
                NamespaceLoader.getInstance().getNamespaceId(),
                transactionLog.getTransactionId(),
                templateURI.getPublicationId(),
                (int) templateURI.getItemId());
        transactionLog.addTransactionWorker(templateWorker);
    }
}
