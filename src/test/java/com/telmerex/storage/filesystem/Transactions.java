package com.telmerex.storage.filesystem;

import com.telmerex.storage.StorageManagerFactory;

/**
 * Runs work in a storage transaction that commits, or rolls back when the work fails.
 */
final class Transactions {

    interface Work {
        void run(String transactionId) throws Exception;
    }

    private Transactions() {
    }

    /**
     * Commits only when the work returns normally. If it throws an Exception, the transaction is
     * rolled back and the same exception is rethrown.
     */
    static void run(String transactionId, Work work) throws Exception {
        StorageManagerFactory.startTransaction(transactionId);
        try {
            work.run(transactionId);
        } catch (Exception e) {
            StorageManagerFactory.rollbackTransaction(transactionId);
            throw e;
        }
        // The commit sits outside the try, so a failing commit is not followed by a rollback.
        StorageManagerFactory.commitTransaction(transactionId);
    }
}
