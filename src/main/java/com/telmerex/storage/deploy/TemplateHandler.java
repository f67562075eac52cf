package com.telmerex.storage.deploy;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.TypeHandler;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.XSLTContent;
import com.telmerex.storage.deploy.workers.TemplateWorker;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.TemplateKey;
import com.telmerex.util.FileUtils;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Templates deploy and undeploy.
 */
public class TemplateHandler implements TypeHandler {

    private static final Logger LOG = LoggerFactory.getLogger(TemplateHandler.class);

    /**
     * Adds a TemplateWorker for the XSLTContent to the active transaction.
     *
     * @param templateURI contains the key data, such as TemplateUri
     * @param item        will contain a templateKey object, with priority and id
     * @param file        is File containing a XSLT content.
     * @throws com.telmerex.broker.StorageException - throws this exception when the XSLT file cannot be read.
     */
    @Override
    public void deploy(TCDURI templateURI, Object item, File file)
            throws StorageException {
        // The item must be a TemplateKey. The XSLT id and publication come from its id, while
        // undeploy takes them from templateURI.
        TemplateKey templateKey = (TemplateKey) item;
        XSLTContent xslt = new XSLTContent();
        xslt.setXsltId(templateKey.getId().getItemId());
        try {
            // The file is always read as UTF-8, whatever encoding it declares.
            xslt.setContent(FileUtils.readUTF8File(file));
        } catch (IOException e) {
            throw new StorageException("Could not deploy template, problem reading XSLT file " + file.getAbsolutePath(),
                    e);
        }
        xslt.setPublicationId(templateKey.getId().getPublicationId());
        // The last-modified date is the file's timestamp. File.lastModified() returns 0 when it
        // cannot be read, which gives the epoch date.
        xslt.setLastModified(new Date(file.lastModified()));
        LOG.debug("Storing XSLTContent " + xslt);
        TransactionLog transaction = LocalThreadTransaction.get();
        LOG.debug("Active thread transaction: {}.", transaction.getTransactionId());
        TransactionLog transactionLog = LocalThreadTransaction.get();
        transactionLog.addTransactionWorker(new TemplateWorker(transactionLog.getTransactionId(), xslt));
    }

    /**
     * Undeploy the template - adds a TemplateWorker removing the XSLTContent.
     *
     * @param templateURI TCDUri containing template path
     */
    @Override
    public void undeploy(TCDURI templateURI) throws StorageException {
        TransactionLog transactionLog = LocalThreadTransaction.get();
        // Undeploy narrows the item id to int, so values outside the int range wrap.
        transactionLog.addTransactionWorker(new TemplateWorker(transactionLog.getTransactionId(),
                templateURI.getPublicationId(), (int) templateURI.getItemId()));
    }
}
