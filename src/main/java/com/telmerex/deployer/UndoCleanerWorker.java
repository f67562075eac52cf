package com.telmerex.deployer;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.model.undo.UndoStatus;
import com.telmerex.storage.model.undo.UndoTransaction;
import com.telmerex.storage.persistence.undo.UndoHandlingException;
import com.telmerex.storage.undo.UndoService;
import com.telmerex.storage.undo.UndoServiceFactory;

/**
 * Class which handles cleaning of storage data for Undo mechanism.
 *
 */
public class UndoCleanerWorker extends TransactionLogItemWorker {

    private static final long serialVersionUID = -3777369746101436143L;
    private final UndoStatus undoStatus;
    private final UndoTransaction undoTransaction;

    /**
     * Constructor for the UndoCleanerWorker, which cleans the Undo data in storage when deployed.
     *
     * @param undoStatus      An instance of the UndoStatus class that points at the undone data
     * @param undoTransaction An instance of the UndoTransaction class that points to the Undo transaction in storage
     */
    public UndoCleanerWorker(UndoStatus undoStatus, UndoTransaction undoTransaction) {
        // Registered as a DEPLOY item under the status's transaction id, so the cleaning runs on
        // the deploy path only; undeploy does nothing.
        super(TransactionLogItemWorker.DeployMode.DEPLOY, undoStatus.getTransactionId());
        this.undoStatus = undoStatus;
        this.undoTransaction = undoTransaction;
    }

    @Override
    protected void doDeploy() throws ProcessingException, StorageException {
        try {
            UndoService undoService = UndoServiceFactory.getUndoService();
            undoService.cleanUndoData(undoStatus, undoTransaction);
        } catch (UndoHandlingException e) {
            // Undo-layer failures are rethrown as ProcessingException so the transaction handling
            // sees them like any other worker failure.
            throw new ProcessingException(e);
        }
    }

    @Override
    protected void doUnDeploy() throws ProcessingException, StorageException {
        // Nothing to undeploy for the cleaner.
    }

}
