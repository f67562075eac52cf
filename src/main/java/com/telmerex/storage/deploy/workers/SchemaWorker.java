/*
 * Stores or removes a schema through the DAO mapped to schemas for its publication and the
 * transaction. The deploy constructor reads the publication id from the schema at once, so it
 * needs a non-null schema. Undeploy mode keeps the publication id and the schema id.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.Schema;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.SchemaDAO;

public class SchemaWorker extends TransactionLogItemWorker {

    private Schema schema;
    private int publicationId;
    private long schemaId;

    public SchemaWorker(String transactionId, Schema schema) {
        super(DeployMode.DEPLOY, transactionId);
        this.schema = schema;
        this.publicationId = schema.getPublicationId();
    }

    public SchemaWorker(String transactionId, int publicationId, long schemaId) {
        super(DeployMode.UNDEPLOY, transactionId);
        this.publicationId = publicationId;
        this.schemaId = schemaId;
    }

    @Override
    public void doDeploy() throws ProcessingException, StorageException {
        SchemaDAO schemaDAO = (SchemaDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.SCHEMA, getTransactionId());
        schemaDAO.store(schema);
    }

    @Override
    public void doUnDeploy() throws ProcessingException, StorageException {
        SchemaDAO schemaDAO = (SchemaDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.SCHEMA, getTransactionId());
        // The long id is narrowed to int for the DAO. Values above 2147483647 do not survive the
        // cast unchanged.
        schemaDAO.remove(publicationId, (int) schemaId);
    }

}
