package com.telmerex.storage.undo;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.model.undo.UndoLogItem;
import com.telmerex.storage.model.undo.UndoStatus;
import com.telmerex.storage.model.undo.UndoTransaction;
import com.telmerex.storage.persistence.undo.UndoHandlingException;
import com.telmerex.storage.persistence.undo.UndoItemState;

import java.util.Observer;

/**
 * Main interface used by the undo functionality.
 * TODO: We need to make a distinction between the main and the auxiliary methods. The first category will contain only the methods needed by the undo method
 * TODO: handlers and maybe a smaller and simpler version of the persistUndoItem method.
 * TODO: Also we may need to merge in one single method the find methods used by the UndoSaveFilter.
 */
public interface UndoService extends Observer {

    /**
     * Persist a log item in the undo database and register it in the mapping table.
     *
     * @param undoLogItem The log item.
     * @throws StorageException If the log cannot be persisted successfully.
     */
    void persistUndoLogItem(UndoLogItem undoLogItem) throws StorageException;

    /**
     * Verify the mapping data store for a new undo publication id for the specified publication id:
     * If the mapping entry exists and the undo publication id is not null return the existing id
     * Otherwise reserve a new undo publication id and store the new mapping entries.
     *
     * @param undoTransaction The current undo transaction.
     * @param publicationId The transaction publication id used as lock.
     * @return The undo publication id.
     */
    Integer reserveNewUndoPublicationId(UndoTransaction undoTransaction, Integer publicationId);

    /**
     * Returns the undo entities list with the previous items.
     *
     * @param transactionId The transaction id.
     * @return The list of restored entities.
     * @throws UndoHandlingException If the entities cannot be retrieved.
     */
    UndoStatus getEligibleEntitiesForUndo(String transactionId) throws UndoHandlingException;

    /**
     * Delete from the log table all rows belonging to the current transaction.
     *
     * @param undoStatus The Undo status.
     * @param currentTransaction The current undo transaction.
     * @throws StorageException If the entities cannot be deleted from the log.
     * @throws UndoHandlingException If the entities for undo removal cannot be retrieved.
     */
    void cleanUndoData(UndoStatus undoStatus, UndoTransaction currentTransaction) throws StorageException, UndoHandlingException;

    /**
     * Delete the old transactions removed from CD_TRANSACTION table.
     *
     * @param currentTransaction The current undo transaction.
     * @throws StorageException If the entries cannot be removed or deleted.
     * @throws UndoHandlingException If the old transaction data cannot be processed.
     */
    void cleanOldUndoTransaction(UndoTransaction currentTransaction) throws StorageException, UndoHandlingException;

    /**
     * Gets the current transaction from the database.
     *
     * @return The current transaction.
     * @throws UndoHandlingException If the current transaction object cannot be processed.
     */
    UndoTransaction getCurrentUndoTransaction() throws UndoHandlingException;

    /**
     * Creates and inserts a new UndoLogItem in the undo database. Inserts also a new entry in the mapping table
     * as an extra measure of identification for the UndoLogItem.
     *
     * @param currentTransaction The current undo transaction.
     * @param objectKey The item key.
     * @param undoItemState The undo item state.
     * @throws StorageException If the log item or mapping table cannot be persisted successfully.
     */
    void initializeMappingAndStoreUndoLogItem(UndoTransaction currentTransaction, String objectKey, UndoItemState undoItemState) throws StorageException;

    /**
     * Finds the log entry by primary key: log_transaction_id, log_modification_key.
     *
     * @param transactionId The transaction id.
     * @param modificationKey The item modification key .
     * @return The undo log item with the specified primary key.
     * @throws StorageException If the log item is not retrieved successfully.
     */
    UndoLogItem findUndoLogItemByPrimaryKey(String transactionId, String modificationKey) throws StorageException;

}
