package com.telmerex.storage.dao.undo;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.model.undo.UndoLogItem;

import java.util.List;

/**
 * Undo log DAO.
 */
public interface UndoLogItemDAO extends BaseDAO
{
    /**
     * Save undo state item.
     * 
     * @param undoLogItem the undo log item to save.
     * @return the saved undo log item.
     * @throws StorageException if a storage exception occurs.
     */
    UndoLogItem store(UndoLogItem undoLogItem) throws StorageException;

    /**
     * Get undo state item by primary key.
     * @param transactionId the transaction ID.
     * @param objectKey the object key.
     * @return the undo log item by primary key.
     * @throws StorageException if a storage exception occurs.
     */
    UndoLogItem findByPrimaryKey(String transactionId, String objectKey) throws StorageException;

    /**
     * Get all undo state items in a undo transaction.
     * @param transactionId the transaction iD.
     * @return the list of undo state items in the undo transaction.
     * @throws StorageException if a storage exception occurs.
     */
    List<UndoLogItem> findByTransactionId(String transactionId) throws StorageException;

    /**
     * Update undo state item.
     * @param undoLogItem the undo state item to update.
     * @return the updated undo state item.
     * @throws StorageException if a storage exception occurs.
     */
    UndoLogItem update(UndoLogItem undoLogItem) throws StorageException;

    /**
     * Remove undo state item.
     * @param undoLogItem the undo state item to remove.
     * @throws StorageException if a storage exception occurs.
     */
    void remove(UndoLogItem undoLogItem) throws StorageException;
}
