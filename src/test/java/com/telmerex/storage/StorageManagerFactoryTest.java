/*
 * Checks how the static storage factory behaves when no licence is present. The product reports
 * itself disabled, DAO lookups for two different types both resolve to the filesystem storage, and
 * a transaction id can be ended only once, by commit or by rollback.
 */
package com.telmerex.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.filesystem.FSPageDAO;

import org.junit.jupiter.api.Test;

/**
 * The storage layer starts itself from cd_storage_conf.xml on the first call to StorageManagerFactory.
 */
class StorageManagerFactoryTest {

    @Test
    void withoutLicenceTheProductIsNotEnabled() {
        assertFalse(StorageManagerFactory.isProductEnabled());
    }

    @Test
    void withoutLicenceTheDatabaseStorageIsSkippedAndTheFilesystemServesEveryType() throws StorageException {
        // ItemTypes names the database storage "defaultdb" as default; without licence it is not loaded
        BaseDAO pageDAO = StorageManagerFactory.getDAO(1, "Page");
        assertInstanceOf(FSPageDAO.class, pageDAO);
        assertEquals("defaultFile", pageDAO.getStorageId());
        // A second, unrelated type takes the same fallback, so the fallback does not apply to
        // pages alone.
        assertEquals("defaultFile", StorageManagerFactory.getDAO(1, StorageTypeMapping.SCHEMA).getStorageId());
    }

    @Test
    void transactionCommitsOnceAndRollsBack() throws StorageException {
        StorageManagerFactory.startTransaction("tx-commit");
        StorageManagerFactory.commitTransaction("tx-commit");
        // A repeated commit of the same id throws, which shows that the first commit ended the
        // transaction.
        assertThrows(StorageException.class, () -> StorageManagerFactory.commitTransaction("tx-commit"));

        StorageManagerFactory.startTransaction("tx-rollback");
        StorageManagerFactory.rollbackTransaction("tx-rollback");
        // After a rollback the id is no longer open either, so a commit on it throws just as a
        // repeated commit does.
        assertThrows(StorageException.class, () -> StorageManagerFactory.commitTransaction("tx-rollback"));
    }
}
