package com.telmerex.storage.transaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

/**
 * The deployer transaction log as the storage layer keeps it on the thread: it also knows the storage transaction
 * running inside the deployer transaction and tells its observers when that starts (true) or ends (false).
 */
public class TransactionLog extends com.telmerex.deployer.model.transaction.TransactionLog {

    private static final long serialVersionUID = 1L;

    private String storageTransactionId;

    private transient List<Observer> observers = new ArrayList<>();

    public TransactionLog(String transactionId, TransactionSource transactionSource) {
        super(transactionId, transactionSource);
    }

    public String getStorageTransactionId() {
        return storageTransactionId;
    }

    public void setStorageTransactionId(String storageTransactionId) {
        this.storageTransactionId = storageTransactionId;
    }

    public void addObserver(Observer observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void notifyObservers(boolean storageTransactionStarted) {
        for (Observer observer : observers) {
            observer.update(null, storageTransactionStarted);
        }
    }
}
