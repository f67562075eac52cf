/*
 * Queues an XSLT template for storage. deploy reads the template file as UTF-8 into an XSLTContent
 * tagged with the template key's item and publication ids and the file's modification time, then
 * adds a TemplateWorker for it to the current thread's transaction. undeploy adds a TemplateWorker
 * built from the publication and item ids alone.
 */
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
 * TemplateHandler holds the logic to deploy a template to the current content repository.
 */
public class TemplateHandler implements TypeHandler {
    private final Logger log = LoggerFactory.getLogger(TemplateHandler.class);

    @Override
    public void deploy(TCDURI templateURI, Object item, File file) throws StorageException {
        TemplateKey templateKey = (TemplateKey)item;
        XSLTContent xslt = new XSLTContent();
        xslt.setXsltId(templateKey.getId().getItemId());
        try {
            // The file is read as UTF-8. A read failure becomes a StorageException carrying both
            // the cause and the file path.
            xslt.setContent(FileUtils.readUTF8File(file));
        } catch (IOException e) {
            throw new StorageException("Could not deploy template, problem reading XSLT file " 
                    + file.getAbsolutePath(), e);
        }
        xslt.setPublicationId(templateKey.getId().getPublicationId());
        // File.lastModified returns 0 when the file is missing or cannot be read, which gives the
        // epoch as the modification date.
        xslt.setLastModified(new Date(file.lastModified()));
        log.debug("Storing XSLTContent " + xslt);

        TransactionLog transaction = LocalThreadTransaction.get();
        log.debug("Active thread transaction: {}.", transaction.getTransactionId());

        TransactionLog transactionLog = LocalThreadTransaction.get();
        transactionLog.addTransactionWorker(new TemplateWorker(transactionLog.getTransactionId(), xslt));
    }

    @Override
    public void undeploy(TCDURI templateURI) throws StorageException {
        TransactionLog transactionLog = LocalThreadTransaction.get();
        // The item id from the URI is narrowed to int for the worker.
        transactionLog.addTransactionWorker(new TemplateWorker(transactionLog.getTransactionId(),
                templateURI.getPublicationId(), (int) templateURI.getItemId()));
    }
}
