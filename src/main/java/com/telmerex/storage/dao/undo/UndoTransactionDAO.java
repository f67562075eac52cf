package com.telmerex.storage.dao.undo;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.model.undo.UndoLogItem;
import com.telmerex.storage.model.undo.UndoTransaction;

import java.util.Date;
import java.util.List;

/**
 * Undo transaction DAO.
 */
public interface UndoTransactionDAO extends BaseDAO
{

    /**
     * Save an undo transaction.
     * 
     * @param undoTransaction the undo transaction to save.
     * @return the saved undo transaction.
     * @throws StorageException if a storage exception occurs.
     */
    UndoTransaction store(UndoTransaction undoTransaction) throws StorageException;

    /**
     * Find an undo transaction by transaction ID.
     * 
     * @param id the transaction ID to match.
     * @return the undo transaction found.
     * @throws StorageException if a storage exception occurs.
     */
    UndoTransaction findByPrimaryKey(String id) throws StorageException;

    /**
     * Update undo transaction
     * @param undoTransaction the undo transaction to update.
     * @return the updated undo transaction.
     * @throws StorageException if a storage exception occurs.
     */
    UndoTransaction update(UndoTransaction undoTransaction) throws StorageException;

    /**
     * Delete an undo transaction.
     * 
     * @param undoTransaction the undo transaction to delete.
     * @throws StorageException if a storage exception occurs.
     */
    void remove(UndoTransaction undoTransaction) throws StorageException;

    /**
     * Get all subsequent transactions for the object key of the undo log item.
     * 
     * @param undoLogItem   the undo log item
     * @param undoTransaction the undo transaction the undo item belongs to
     * @return list of subsequent transactions for the object key
     */
    List<UndoTransaction> getSubsequentTransactions(UndoLogItem undoLogItem, UndoTransaction undoTransaction);

    /**
     * Get the previous transaction for the same object key.
     * 
     * @param undoLogItem   the undo log item
     * @param undoTransaction the undo transaction the undo item belongs to
     * @return the previous transaction for the object key
     */
    UndoTransaction getPreviousTransactionForUndoItem(UndoLogItem undoLogItem, UndoTransaction undoTransaction);

    /**
     * Get undo transactions older than a given date.
     *
     * @param date the date to search against.
     * @return the list of undo transactions.
     */
    List<UndoTransaction> getTransactionsOlderThan(Date date);
}
