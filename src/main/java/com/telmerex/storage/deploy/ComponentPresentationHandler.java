/*
 * Queues the storage work for a component presentation on the current thread's transaction. deploy
 * first calls undeploy, which adds removal workers for the presentation content and its metadata.
 * deployComponentPresentationFile then reads the file and queues a content worker, and last a
 * metadata worker is queued with template metadata derived from the TemplateKey. The file is
 * decoded with the charset carried by the metadata facade and re-encoded with the metadata's
 * encoding, each falling back to the platform default.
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
 * Saves component presentations and their metadata through transaction workers.
 */
class ComponentPresentationHandler implements TypeHandler {

    private static final Logger LOG = LoggerFactory.getLogger(ComponentPresentationHandler.class);

    public ComponentPresentationHandler() {
    }

    /**
     * Undeploy any existing ComponentPresentation, then deploy its content and metadata.
     *
     * @param cpURI contains the key data, such as componentId, publicationId
     * @param item  the ComponentPresentation holding its metadata and template key
     * @param file  file containing the content of the component presentation.
     */
    @Override
    public void deploy(TCDURI cpURI, Object item, File file) throws StorageException {
        if (file != null) {
            LOG.debug("Deploying file:" + file.getPath());
        }
        // The two removal workers are added ahead of the content and metadata workers in the same
        // transaction, so redeploying an existing presentation needs no separate undeploy call.
        undeploy(cpURI);
        LOG.debug("ComponentPresentationHandler Deploying ComponentPresentation: " +
                cpURI.toString());
        ComponentPresentation componentPresentation = (ComponentPresentation) item;

        deployComponentPresentationFile(file,
                componentPresentation.getComponentPresentationMetaFacade());
        TransactionLog transaction = LocalThreadTransaction.get();
        LOG.debug("Active thread transaction: " + transaction.getTransactionId());
        ComponentPresentationMeta cpMeta = componentPresentation.getComponentPresentationMetaFacade();
        TemplateKey templateKey = componentPresentation.getTemplateKey();
        TemplateMeta tMeta = TemplateKey.mapTemplateMeta(templateKey);
        // TemplateMeta is taken from TemplateKey
        com.telmerex.storage.ComponentPresentationMeta mappedMeta =
                MapperFactory.mapComponentPresentationMeta(cpMeta);

        transaction.addTransactionWorker(
                new ComponentPresentationMetaWorker(mappedMeta,
                        tMeta,
                        transaction.getTransactionId())
        );
    }

    /**
     * Undeploy ComponentPresentation.
     *
     * @param cpURI contains the key data, such as componentId, publicationId
     */
    @Override
    public void undeploy(TCDURI cpURI) throws StorageException {
        TransactionLog transaction = LocalThreadTransaction.get();
        LOG.debug("Active thread transaction: " + transaction.getTransactionId());
        LOG.debug("ComponentPresentationHandler Undeploying ComponentPresentation: " +
                cpURI.toString());
        // Parts 0 and 1 of the composite item id, narrowed to int, key both the content removal
        // and the metadata removal. The metadata worker also receives the item type.
        transaction.addTransactionWorker(
                new ComponentPresentationWorker(
                        cpURI.getPublicationId(),
                        (int) cpURI.getCompositeItemId()[0],
                        (int) cpURI.getCompositeItemId()[1],
                        transaction.getTransactionId()));

        transaction.addTransactionWorker(new ComponentPresentationMetaWorker(cpURI.getPublicationId(),
                (int) cpURI.getCompositeItemId()[0],
                (int) cpURI.getCompositeItemId()[1],
                (int) cpURI.getItemType(),
                transaction.getTransactionId())
        );
    }

    /**
     * Reads the component presentation file and adds a ComponentPresentationWorker for its content.
     *
     * @param cp     file which contains the content of the component presentation.
     * @param cpMeta metadata of the component presentation
     * @throws StorageException - throws this exception when the file cannot be read.
     */
    protected void deployComponentPresentationFile(File cp, ComponentPresentationMeta cpMeta)
            throws StorageException {

        String type = cpMeta.getContentType();
        String content = "";
        String charsetName = null;
        try {
            // The charset is only available on the transport facade. Any other
            // ComponentPresentationMeta implementation is logged as an error but still read, using
            // the platform default because charsetName stays null.
            if (cpMeta instanceof ComponentPresentation.ComponentPresentationMetaFacade) {
                charsetName =
                ((ComponentPresentation.ComponentPresentationMetaFacade) cpMeta).getCharsetName();
            } else {
                LOG.error("ComponentPresentation meta unexpected class " +
                        cpMeta.getClass().getName());
            }
            if (charsetName != null) {
                LOG.debug("Reading component presentation using encoding " + charsetName);
                content = FileUtils.readEncodedFile(cp, charsetName);
            } else {
                LOG.debug("Reading component presentation using default platform encoding");
                content = FileUtils.readFile(cp);
            }
        } catch (IOException e) {
            throw new StorageException("Could not read component presentation file " +
                    cp.getAbsolutePath(), e);
        }
        // The content type string selects the presentation type handed to the worker alongside the
        // content.
        ComponentPresentationTypeEnum cpType = MapperFactory.getComponentPresentationType(type);

        TransactionLog transaction = LocalThreadTransaction.get();
        LOG.debug("Active thread transaction: " + transaction.getTransactionId());
        com.telmerex.storage.ComponentPresentation compPres
                = new com.telmerex.storage.ComponentPresentation();
        compPres.setPublicationId(cpMeta.getPublicationId());
        compPres.setComponentId(cpMeta.getComponentId());
        compPres.setTemplateId(cpMeta.getTemplateId());
        // The stored bytes use the metadata's encoding, which is separate from the charset used to
        // read the file above. For example, a file read as UTF-8 with encoding ISO-8859-1 is
        // stored as ISO-8859-1 bytes.
        compPres.setContent(getEncodedBytes(content, cpMeta.getEncoding()));
        transaction.addTransactionWorker(
                new ComponentPresentationWorker(compPres,
                        cpType,
                        transaction.getTransactionId()));
    }

    /**
     * Returns content encoded with the named encoding. A name that StringUtils.isNotEmpty rejects,
     * or one the JVM does not support (only logged as a warning), falls back to String.getBytes()
     * and so to the platform default charset.
     */
    private byte[] getEncodedBytes(String content, String encoding) {
        if (StringUtils.isNotEmpty(encoding)) {
            try {
                return content.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                LOG.warn("Unsupported encoding found in componentpresentation: {}", encoding);
            }
        }
        return content.getBytes();
    }


}
