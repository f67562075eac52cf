package com.telmerex.storage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.telmerex.broker.StorageException;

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
    void transactionCommitsOnceAndRollsBack() throws StorageException {
        StorageManagerFactory.startTransaction("tx-commit");
        StorageManagerFactory.commitTransaction("tx-commit");
        assertThrows(StorageException.class, () -> StorageManagerFactory.commitTransaction("tx-commit"));

        StorageManagerFactory.startTransaction("tx-rollback");
        StorageManagerFactory.rollbackTransaction("tx-rollback");
        assertThrows(StorageException.class, () -> StorageManagerFactory.commitTransaction("tx-rollback"));
    }
}
