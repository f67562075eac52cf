/*
 * Stores or removes a publication record through the DAO mapped to publications for the
 * transaction. Deploy mode keeps the Publication and uses its id for the DAO lookup. Undeploy mode
 * keeps only the id; doUnDeploy loads the record with findById and passes that object to remove.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.Publication;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.PublicationDAO;

public class PublicationWorker extends TransactionLogItemWorker {

    private Publication publication;
    private int publicationId;

    public PublicationWorker(String transactionId, Publication publication) {
        super(DeployMode.DEPLOY, transactionId);
        this.publication = publication;
    }

    public PublicationWorker(String transactionId, int publicationId) {
        super(DeployMode.UNDEPLOY, transactionId);
        this.publicationId = publicationId;
    }

    @Override
    public void doDeploy() throws ProcessingException, StorageException {
        PublicationDAO publicationDAO = (PublicationDAO) StorageManagerFactory.getDAOForTransaction(publication.getId(),
                StorageTypeMapping.PUBLICATION, getTransactionId());
        publicationDAO.store(publication);
    }

    @Override
    public void doUnDeploy() throws ProcessingException, StorageException {
        PublicationDAO publicationDAO = (PublicationDAO) StorageManagerFactory.getDAOForTransaction(publicationId,
                StorageTypeMapping.PUBLICATION, getTransactionId());
        // Loaded first because remove takes the object, not the id.
        Publication publication = publicationDAO.findById(publicationId);
        publicationDAO.remove(publication);
    }

}
