/*
 * Queues storage work for a component presentation on the current thread's transaction. deploy
 * first calls undeploy, which adds removal workers for both the stored content and the metadata.
 * It then adds a content worker through deployComponentPresentationFile and finally a metadata
 * worker, so the log receives remove-content, remove-meta, store-content and store-meta in that
 * order. The content is read as text with the facade's charset and turned back into bytes with the
 * metadata's encoding.
 */
package com.telmerex.storage.deploy;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.TypeHandler;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.meta.ComponentPresentationMeta;
import com.telmerex.storage.TemplateMeta;
import com.telmerex.storage.deploy.workers.ComponentPresentationMetaWorker;
import com.telmerex.storage.deploy.workers.ComponentPresentationWorker;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;
import com.telmerex.transport.transportpackage.ComponentPresentation;
import com.telmerex.transport.transportpackage.TemplateKey;
import com.telmerex.util.FileUtils;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ComponentPresentationHandler creates storage service workers to store the content and the metadata of a
 * component presentation into the storage.
 */
class ComponentPresentationHandler implements TypeHandler {
    private static Logger log = LoggerFactory.getLogger(ComponentPresentationHandler.class);

    public ComponentPresentationHandler() {
    }

    @Override
    public void deploy(TCDURI componentPresentationURI, Object item, File file) throws StorageException {
        if (file != null) {
            log.debug("Deploying file:" + file.getPath());
        }
        // Running undeploy first means a redeploy queues the removal of the existing entry ahead
        // of the new one within the same transaction.
        undeploy(componentPresentationURI);
        log.debug("ComponentPresentationHandler Deploying ComponentPresentation: "
                + componentPresentationURI.toString());
        ComponentPresentation componentPresentation = (ComponentPresentation) item;
        deployComponentPresentationFile(file, componentPresentation.getComponentPresentationMetaFacade());

        // create worker to store component presentation meta in the
        // storage
        TransactionLog transaction = LocalThreadTransaction.get();
        log.debug("Active thread transaction: " + transaction.getTransactionId());

        ComponentPresentationMeta cpMeta = componentPresentation.getComponentPresentationMetaFacade();
        TemplateKey tKey = componentPresentation.getTemplateKey();
        // The template metadata paired with the presentation comes from its TemplateKey. The
        // transport metadata is mapped to the storage type before the worker is built.
        TemplateMeta tMeta = TemplateKey.mapTemplateMeta(tKey);
        com.telmerex.storage.ComponentPresentationMeta mappedMeta = MapperFactory.mapComponentPresentationMeta(cpMeta);
        transaction.addTransactionWorker(new ComponentPresentationMetaWorker(mappedMeta, tMeta,
                transaction.getTransactionId()));
    }

    @Override
    public void undeploy(TCDURI componentPresentationURI) throws StorageException {
        TransactionLog transaction = LocalThreadTransaction.get();
        log.debug("Active thread transaction: " + transaction.getTransactionId());
        log.debug("ComponentPresentationHandler Undeploying ComponentPresentation: "
                + componentPresentationURI.toString());
        // Both workers take the two parts of the URI's composite item id, narrowed to int; the
        // metadata worker also gets the item type.
        transaction.addTransactionWorker(new ComponentPresentationWorker(componentPresentationURI.getPublicationId(), 
                (int) componentPresentationURI.getCompositeItemId()[0], 
                (int) componentPresentationURI.getCompositeItemId()[1], transaction.getTransactionId()));
        transaction.addTransactionWorker(new ComponentPresentationMetaWorker(componentPresentationURI.getPublicationId(), 
                (int) componentPresentationURI.getCompositeItemId()[0], 
                (int) componentPresentationURI.getCompositeItemId()[1], 
                (int) componentPresentationURI.getItemType(), transaction.getTransactionId()));
    }

    /**
     * Reads the presentation file as a string and adds a ComponentPresentationWorker holding its
     * bytes and the type derived from the content type. Only ComponentPresentationMetaFacade
     * supplies a charset. Any other metadata class is logged as an error, and the file is read
     * with the platform default encoding instead of failing.
     */
    protected void deployComponentPresentationFile(File cp, ComponentPresentationMeta cpMeta) throws StorageException {
        String type = cpMeta.getContentType();
        String content = "";
        String charsetName = null;
        try {
            if (cpMeta instanceof ComponentPresentation.ComponentPresentationMetaFacade) {
                charsetName = ((ComponentPresentation.ComponentPresentationMetaFacade) cpMeta).getCharsetName();
            } else {
                log.error("ComponentPresentation meta unexpected class " + cpMeta.getClass().getName());
            }
            if (charsetName != null) {
                log.debug("Reading component presentation using encoding " + charsetName);
                content = FileUtils.readEncodedFile(cp, charsetName);
            } else {
                log.debug("Reading component presentation using default platform encoding");
                content = FileUtils.readFile(cp);
            }

        } catch (IOException e) {
            throw new StorageException("Could not read component presentation file " + cp.getAbsolutePath(), e);
        }
        // The content-type string from the metadata selects the presentation type passed to the
        // worker.
        ComponentPresentationTypeEnum cpType = MapperFactory.getComponentPresentationType(type);

        TransactionLog transaction = LocalThreadTransaction.get();
        log.debug("Active thread transaction: " + transaction.getTransactionId());

        com.telmerex.storage.ComponentPresentation compPres = new com.telmerex.storage.ComponentPresentation();
        compPres.setPublicationId(cpMeta.getPublicationId());
        compPres.setComponentId(cpMeta.getComponentId());
        compPres.setTemplateId(cpMeta.getTemplateId());
        // Reading and storing use different settings: charsetName decodes the file and getEncoding
        // encodes the stored bytes. A file read as ISO-8859-1 is therefore stored as UTF-8 when
        // the encoding says UTF-8.
        compPres.setContent(getEncodedBytes(content, cpMeta.getEncoding()));
        transaction.addTransactionWorker(new ComponentPresentationWorker(compPres, cpType, transaction
                .getTransactionId()));
    }

    /**
     * Returns the content in the named encoding. It falls back to the platform default when
     * StringUtils.isNotEmpty rejects the name or the JVM lacks the encoding. "UTF-8" gives UTF-8
     * bytes, while an unknown name logs a warning and yields default bytes.
     */
    private byte[] getEncodedBytes(String content, String encoding) {
        if (StringUtils.isNotEmpty(encoding)) {
            try {
                return content.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                log.warn("Unsupported encoding found in componentpresentation: {}", encoding);
            }
        }
        return content.getBytes();
    }
}
