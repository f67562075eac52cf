/*
 * Picks the DAO for the current thread. When a LocalThreadTransaction is active and carries a
 * storage transaction id, the DAO is bound to that transaction; otherwise a plain one comes from
 * StorageManagerFactory. The two overloads key the lookup by publication id or by storage id and
 * type.
 */
package com.telmerex.storage.util;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.services.LocalThreadTransaction;

public class DAOUtil {

    public static BaseDAO getRightDAO(int publicationId, StorageTypeMapping storageType) throws StorageException {
        // Both checks are needed, because a thread can hold a transaction without a storage
        // transaction id, and that case falls through to the plain DAO.
        if (LocalThreadTransaction.get() != null && LocalThreadTransaction.getStorageTransactionId() != null) {
            return StorageManagerFactory.
                    getDAOForTransaction(publicationId, storageType, LocalThreadTransaction.getStorageTransactionId());
        } else {
            return StorageManagerFactory.getDAO(publicationId, storageType);
        }
    }

    public static BaseDAO getRightDAO(String storageId, String storageType) throws StorageException {
        if (LocalThreadTransaction.get() != null && LocalThreadTransaction.getStorageTransactionId() != null) {
            return StorageManagerFactory.
                    getDAOForStorageIdAndTransaction(storageId, storageType, LocalThreadTransaction.getStorageTransactionId());
        } else {
            return StorageManagerFactory.getDAOForStorageId(storageId, storageType);
        }
    }
}
