/*
 * Turns component presentation deploy and undeploy events into workers queued on the transaction
 * log bound to the current thread; nothing is written to storage here. Deploy first queues the
 * same two removal workers that undeploy queues, then decodes the incoming file to text,
 * re-encodes it and queues a content worker, and finally queues a meta worker that carries the
 * mapped presentation meta and the template meta. Undeploy takes its two item ids from the first
 * two slots of the URI's composite item id. Workers are added in call order, so on deploy the
 * removal workers sit ahead of the new ones in the log.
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
import com.telmerex.storage.namespace.NamespaceLoader;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;
import com.telmerex.transport.transportpackage.ComponentPresentation;
import com.telmerex.transport.transportpackage.TemplateKey;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ComponentPresentationHandler is an implementation of Deployers Type Handler interface.
 * When "deploy" or "undeploy" methods are passed a corresponding "Transaction log item work" instance are added to
 * an active thread transaction.
 */
class ComponentPresentationHandler implements TypeHandler {
    private static final Logger LOG = LoggerFactory.getLogger(ComponentPresentationHandler.class);

    /**
     * Instantiates a new component presentation handler.
     */
    public ComponentPresentationHandler() {
        super();
    }

    /**
     * Processes deployment event.
     *
     * @param componentPresentationURI Linkable URI of the item.
     * @param incomingMetaDataInstance      Instance of the body JAXB type.
     *@param incomingMetaData File containing temporary component presentation file
     * @param incomingMetaDataReader  Function that returns contents of the real file from
 *                            provided temporary file.
     * @param incomingMetaDataWriter BiConsumer that writes content to the real file from provided temporary file.
     * @throws StorageException When calling the data access layer results in an error.
     */
    public void deploy(TCDURI componentPresentationURI,
                       Object incomingMetaDataInstance,
                       File incomingMetaData,
                       Function<File, byte[]> incomingMetaDataReader,
                       BiConsumer<File, byte[]> incomingMetaDataWriter) throws StorageException {
        if (incomingMetaData!= null)
            LOG.debug("Deploying file:" + incomingMetaData.getPath());

        // Queuing removal first places the content and meta removal workers ahead of the deploy
        // workers added below, all in the same thread transaction.
        undeploy(componentPresentationURI);

        LOG.debug("ComponentPresentationHandler Deploying ComponentPresentation: " + componentPresentationURI.toString());
        ComponentPresentation componentPresentation = (ComponentPresentation) incomingMetaDataInstance;
        // The bytes come from the caller-supplied reader rather than from reading the file
        // directly; the null check above guards only the log line, not this call.
        byte[] contents = incomingMetaDataReader.apply(incomingMetaData);
        deployComponentPresentationFile(contents, componentPresentation.getComponentPresentationMetaFacade());

        TransactionLog transactionLog = LocalThreadTransaction.get();
        LOG.debug("Active thread transaction: " + transactionLog.getTransactionId());
        //send componentPresentation meta.
        ComponentPresentationMeta cpMeta = componentPresentation.getComponentPresentationMetaFacade();
        TemplateKey ttKey = componentPresentation.getTemplateKey();
        // The template meta is derived from the template key alone and travels with the mapped
        // presentation meta in a single meta worker.
        TemplateMeta tMeta = TemplateKey.mapTemplateMeta(ttKey);

        com.telmerex.storage.ComponentPresentationMeta mappedMeta = MapperFactory.mapComponentPresentationMeta(cpMeta);
        ComponentPresentationMetaWorker componentPresentationMetaWorker = new ComponentPresentationMetaWorker(mappedMeta, tMeta, transactionLog.getTransactionId());
        transactionLog.addTransactionWorker(componentPresentationMetaWorker);
    }

    @Override
    /**
     * Processes undeployment event.
     *
     * @param componentPresentationURI Linkable URI of the item.
     * @throws StorageException When calling the data access layer results in an error.
     */
    public void undeploy(TCDURI componentPresentationURI) throws StorageException {
        TransactionLog transactionLog = LocalThreadTransaction.get();
        LOG.debug("Active thread transaction: " + transactionLog.getTransactionId());
        LOG.debug("ComponentPresentationHandler Undeploying ComponentPresentation: " + componentPresentationURI.toString());
        int namespaceId = NamespaceLoader.getInstance().getNamespaceId();
        // The first two entries of the composite item id are cast to int, so values outside the
        // int range are truncated by the cast.
        ComponentPresentationWorker componentPresentationWorker = new ComponentPresentationWorker(
                componentPresentationURI.getPublicationId(),
                (int) componentPresentationURI.getCompositeItemId()[0],
                (int) componentPresentationURI.getCompositeItemId()[1],
                transactionLog.getTransactionId());
        transactionLog.addTransactionWorker(componentPresentationWorker);

        // Unlike the content worker above, the meta removal worker also receives the namespace id
        // and the URI's item type, cast to int.
        ComponentPresentationMetaWorker componentPresentationMetaWorker = new ComponentPresentationMetaWorker(
                namespaceId,
                componentPresentationURI.getPublicationId(),
                (int) componentPresentationURI.getCompositeItemId()[0],
                (int) componentPresentationURI.getCompositeItemId()[1],
                (int) componentPresentationURI.getItemType(),
                transactionLog.getTransactionId());
        transactionLog.addTransactionWorker(componentPresentationMetaWorker);
    }

    /**
     * Decodes with one charset and re-encodes with another: the facade's charset name drives
     * decoding, and cpMeta.getEncoding() drives encoding. For example, with charset UTF-8 and
     * encoding ISO-8859-1, the bytes C3 A9 decode to the single character é and are stored as the
     * single byte E9.
     */
    protected void deployComponentPresentationFile(byte[] incomingDataFile, ComponentPresentationMeta cpMeta) throws StorageException {

        String type = cpMeta.getContentType();
        String content = "";
        String charsetName = null;
        try {
            // Only the facade class exposes a charset name; any other meta class logs an error,
            // leaves charsetName null and is decoded with the platform default.
            if (cpMeta instanceof ComponentPresentation.ComponentPresentationMetaFacade) {
                charsetName = ((ComponentPresentation.ComponentPresentationMetaFacade)cpMeta).getCharsetName();
            } else {
                LOG.error("ComponentPresentation meta unexpected class " + cpMeta.getClass().getName());
            }
            if (charsetName != null) {
                LOG.debug("Reading component presentation using encoding " + charsetName);
                // Malformed or unmappable bytes are replaced during decoding rather than raising
                // an error; only an unknown charset name throws.
                content = new String(incomingDataFile, charsetName);
            } else {
                LOG.debug("Reading component presentation using default platform encoding");
                content = new String(incomingDataFile);
            }
        } catch (UnsupportedEncodingException e) {
            throw new StorageException("Unable to read component presentation file. ", e);
        }

        // The content type string from the meta selects the presentation type enum that the
        // content worker receives.
        ComponentPresentationTypeEnum cpType = MapperFactory.getComponentPresentationType(type);

        TransactionLog transactionLog = LocalThreadTransaction.get();
        LOG.debug("Active thread transaction: " + transactionLog.getTransactionId());
        com.telmerex.storage.ComponentPresentation compPres = new com.telmerex.storage.ComponentPresentation();
        compPres.setNamespaceId(cpMeta.getNamespaceId());
        compPres.setPublicationId(cpMeta.getPublicationId());
        compPres.setComponentId(cpMeta.getComponentId());
        compPres.setTemplateId(cpMeta.getTemplateId());

        compPres.setContent(getEncodedBytes(content, cpMeta.getEncoding()));

        ComponentPresentationWorker componentPresentationDeployWorker = new ComponentPresentationWorker(compPres, cpType, transactionLog.getTransactionId());
        transactionLog.addTransactionWorker(componentPresentationDeployWorker);
    }

    /**
     * Never throws for a bad encoding: a null or empty encoding, or one the JVM does not support
     * (which is logged as a warning), falls back to the platform default charset.
     */
    private byte[] getEncodedBytes(String content, String encoding){
        if(StringUtils.isNotEmpty(encoding)) {
            try {
                return content.getBytes(encoding);
            } catch (UnsupportedEncodingException e) {
                LOG.warn("Unsupported encoding found in componentpresentation: {}", encoding);
            }
        }
        return content.getBytes();
    }


}
