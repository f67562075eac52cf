package com.telmerex.storage.deploy;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.TypeHandler;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.Schema;
import com.telmerex.storage.deploy.workers.SchemaWorker;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.SchemaKey;
import com.telmerex.util.FileUtils;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploys and undeploys schemas.
 */
class SchemaHandler implements TypeHandler {

    private static final Logger LOG = LoggerFactory.getLogger(SchemaHandler.class);
    public SchemaHandler() {
    }

    /**
     * Prepare SchemaWorker to store the schema in the database.
     *
     * @param schemaURI contains the key data, such as PublicationId
     * @param file      is File containing a schema XML data.
     * @throws com.telmerex.broker.StorageException - throws this exception when the schema file cannot be read.
     */
    @Override
    public void deploy(TCDURI schemaURI, Object item, File file)
            throws StorageException {
        Schema schema = new Schema();
        // The whole file becomes the schema content. A read failure becomes a StorageException and
        // no worker is added.
        try {
            schema.setSchemaContent(FileUtils.readFile(file));
            schema.setPublicationId(schemaURI.getPublicationId());
            // Deploy narrows the item id to int, while undeploy passes it to the worker as
            // returned by getItemId().
            schema.setSchemaId((int)schemaURI.getItemId());
            // The title is set only when the item is a SchemaKey. Otherwise the schema is stored
            // without one.
            if (item != null && item instanceof SchemaKey) {
                schema.setTitle(((SchemaKey) item).getTitle());
            }
        } catch (IOException e) {
            throw new StorageException(
                    "SchemaHandler.deploy: An error occured opening the schemafile.", e);
        }
        LOG.debug("SchemaHandler deploying schema: {}", schemaURI.toString());
        TransactionLog transaction = LocalThreadTransaction.get();
        transaction.addTransactionWorker(
                new SchemaWorker(transaction.getTransactionId(),
                        schema)
        );
    }

    /**
     * Undeploy schema.
     *
     * @param schemaURI SchemaURI containing the schemaID
     */
    @Override
    public void undeploy(TCDURI schemaURI) throws StorageException {

        LOG.debug("SchemaHandler undeploying schema: {}", schemaURI.toString());
        TransactionLog transaction = LocalThreadTransaction.get();
        transaction.addTransactionWorker(
                new SchemaWorker(transaction.getTransactionId(),
                        schemaURI.getPublicationId(), schemaURI.getItemId())
        );
    }

}
