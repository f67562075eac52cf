package com.telmerex.deployer.model.transaction;

import com.telmerex.deployer.ProcessingException;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.storage.transaction.TransactionSource;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The log of a deployer transaction: the workers that deploying the transaction's packages added, to be run
 * when the transaction commits.
 */
public class TransactionLog implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String transactionId;

    private final TransactionSource transactionSource;

    private File transactionsFolder;

    private List<TransactionLogItemWorker> transactionWorkers = new ArrayList<>();

    private transient DeployerTransaction deployerTransaction;

    public TransactionLog(String transactionId, TransactionSource transactionSource) {
        this.transactionId = transactionId;
        this.transactionSource = transactionSource;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public TransactionSource getTransactionSource() {
        return transactionSource;
    }

    /**
     * @return the folder in which the deployer keeps the contents of its transactions
     */
    public File getTransactionsFolder() {
        return transactionsFolder;
    }

    public void setTransactionFolder(File transactionsFolder) {
        this.transactionsFolder = transactionsFolder;
    }

    public List<TransactionLogItemWorker> getTransactionWorkers() {
        return transactionWorkers;
    }

    public void setTransactionWorkers(List<TransactionLogItemWorker> transactionWorkers) {
        this.transactionWorkers = transactionWorkers;
    }

    public void addTransactionWorker(TransactionLogItemWorker worker) {
        transactionWorkers.add(worker);
    }

    public DeployerTransaction getDeployerTransaction() {
        return deployerTransaction;
    }

    public void setDeployerTransaction(DeployerTransaction deployerTransaction) {
        this.deployerTransaction = deployerTransaction;
    }

    /**
     * Lets each worker save what it holds outside the log before the log is serialized into the folder.
     */
    public void prepareForSerialization(File persistenceFolder) throws ProcessingException {
        for (TransactionLogItemWorker worker : transactionWorkers) {
            worker.prepareForSerialization(persistenceFolder);
        }
    }
}
