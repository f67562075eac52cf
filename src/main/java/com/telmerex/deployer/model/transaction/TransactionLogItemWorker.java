package com.telmerex.deployer.model.transaction;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.ProcessingException;

import java.io.File;
import java.io.Serializable;

/**
 * A unit of work of a deployer transaction, run when the transaction commits: it deploys or undeploys one item.
 */
public abstract class TransactionLogItemWorker implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Whether a worker deploys or undeploys its item.
     */
    public enum DeployMode {
        DEPLOY, UNDEPLOY
    }

    private final DeployMode mode;

    private final String transactionId;

    protected TransactionLogItemWorker(DeployMode mode, String transactionId) {
        this.mode = mode;
        this.transactionId = transactionId;
    }

    public DeployMode getMode() {
        return mode;
    }

    public String getTransactionId() {
        return transactionId;
    }

    /**
     * Deploys or undeploys the item, by the worker's mode.
     */
    public void doWork() throws ProcessingException, StorageException {
        if (mode == DeployMode.DEPLOY) {
            doDeploy();
        } else {
            doUnDeploy();
        }
    }

    protected abstract void doDeploy() throws ProcessingException, StorageException;

    protected abstract void doUnDeploy() throws ProcessingException, StorageException;

    /**
     * Saves what the worker holds outside itself before it is serialized; nothing by default.
     */
    public void prepareForSerialization(File persistenceFolder) throws ProcessingException {
    }
}
