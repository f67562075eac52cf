package com.telmerex.storage.deploy;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.TypeHandler;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.Schema;
import com.telmerex.storage.deploy.workers.SchemaWorker;
import com.telmerex.storage.namespace.NamespaceLoader;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.SchemaKey;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SchemaHandler is an implementation of Deployers Type Handler interface for Schemas
 * When "deploy" or "undeploy" methods are passed a corresponding "Transaction log item work" instance
 * are added to an active thread transaction.
 */
class SchemaHandler implements TypeHandler {
    private static final Logger LOG = LoggerFactory.getLogger(SchemaHandler.class);

    /**
     * Instantiates a new schema handler.
     */
    public SchemaHandler() {
    }

    /**
     * Processes schema deployment event.
     *
     * @param schemaURI    Linkable URI of the schema data.
     * @param jaxBInstance Instance of the body JAXB type.
     * @param contents     Temporary file with schema data
     * @param reader       Function that returns contents of the real file from
     *                     provided temporary file.
     * @param writer       BiConsumer that writes content to the real file from provided temporary file.
     * @throws StorageException When calling the data access layer results in an error.
     */
    public void deploy(TCDURI schemaURI,
                       Object jaxBInstance,
                       File contents,
                       Function<File, byte[]> reader,
                       BiConsumer<File, byte[]> writer) throws StorageException {

        // The schema is fully built before it is queued, so the worker receives a complete object.
        Schema schema = new Schema();
        schema.setNamespaceId(NamespaceLoader.getInstance().getNamespaceId());
        // The content is decoded with the platform default charset; no charset from the item is
        // applied.
        schema.setSchemaContent(new String(reader.apply(contents)));
        schema.setPublicationId(schemaURI.getPublicationId());
        // The item id is narrowed to int here, while undeploy below passes it without narrowing.
        schema.setSchemaId((int) schemaURI.getItemId());
        // The title is optional. A null instance or any type other than SchemaKey leaves it unset.
        if (jaxBInstance != null && jaxBInstance instanceof SchemaKey) {
            schema.setTitle(((SchemaKey) jaxBInstance).getTitle());
        }
        LOG.debug("SchemaHandler deploying schema: {}", schemaURI.toString());

        TransactionLog transactionLog = LocalThreadTransaction.get();
        SchemaWorker schemaWorker = new SchemaWorker(transactionLog.getTransactionId(), schema);
        transactionLog.addTransactionWorker(schemaWorker);
    }

    /**
     * Processes schema undeployment event.
     *
     * @param schemaURI Linkable URI of the schema data.
     * @throws StorageException When calling the data access layer results in an error.
     */
    public void undeploy(TCDURI schemaURI) throws StorageException {
        LOG.debug("SchemaHandler undeploying schema: {}", schemaURI.toString());
        TransactionLog transactionLog = LocalThreadTransaction.get();
        // Undeploy needs only the publication id and the item id.
        SchemaWorker schemaWorker = new SchemaWorker(transactionLog.getTransactionId(), schemaURI.getPublicationId(), schemaURI.getItemId());
        transactionLog.addTransactionWorker(schemaWorker);
    }
}
