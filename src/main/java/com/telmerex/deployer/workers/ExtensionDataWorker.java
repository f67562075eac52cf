/*
 * Stores or removes one ExtensionData record through a DAO tied to the worker's transaction.
 * Deploy and undeploy both get the DAO the same way, from the record's publication ID, the
 * extension-data configuration name from UndoTypeMapping, and the transaction ID. Deploy then
 * calls store and undeploy calls remove. The record itself is held in one field set by the
 * constructor.
 */
package com.telmerex.deployer.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.undo.ExtensionDataDAO;
import com.telmerex.storage.model.undo.ExtensionData;
import com.telmerex.storage.persistence.undo.UndoTypeMapping;

/**
 * Deploys or undeploys extension data within a transaction.
 */
public class ExtensionDataWorker extends TransactionLogItemWorker
{
    private static final long serialVersionUID = 6819696412544221358L;

    /**
     * The record that both operations act on; its publication ID also chooses which DAO is used.
     */
    private ExtensionData extensionData;
    
    /**
     * Constructor
     * @param transactionId the transaction ID
     * @param extensionData the extension data to handle
     * @param deployMode the deploy mode
     */
    public ExtensionDataWorker( String transactionId, ExtensionData extensionData, DeployMode deployMode )
    {
        super(deployMode, transactionId);
        this.extensionData = extensionData;
    }

    @Override
    protected void doDeploy() throws ProcessingException, StorageException
    {
        // The cast assumes the factory returns an ExtensionDataDAO for the extension-data
        // configuration name.
        ExtensionDataDAO edDAO = (ExtensionDataDAO)StorageManagerFactory.getDAOForTransaction(extensionData.getPublicationId(), UndoTypeMapping.EXTENSION_DATA.getConfigurationName(), getTransactionId());
        edDAO.store(extensionData);
    }

    @Override
    protected void doUnDeploy() throws ProcessingException, StorageException
    {
        // The lookup matches the one in doDeploy, so removal goes through the same
        // transaction-scoped DAO that store uses.
        ExtensionDataDAO edDAO = (ExtensionDataDAO)StorageManagerFactory.getDAOForTransaction(extensionData.getPublicationId(), UndoTypeMapping.EXTENSION_DATA.getConfigurationName(), getTransactionId());
        edDAO.remove(extensionData);
    }
}
