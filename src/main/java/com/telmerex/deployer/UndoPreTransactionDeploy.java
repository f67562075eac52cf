package com.telmerex.deployer;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.undo.util.UndoChecker;
import com.telmerex.transport.transportpackage.TransportPackage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Module that deals with the Undo Transport Package in the pre-transaction phase.
 *
 */
public class UndoPreTransactionDeploy extends AbstractUndoTransactionDeploy {

    private static final Logger LOG = LoggerFactory.getLogger(UndoPostTransactionDeploy.class);

    /**
     * Constructor which calls super Module class with provided configuration and processor.
     *
     * @param config    configuration
     * @param processor processor
     * @throws ConfigurationException
     */
    public UndoPreTransactionDeploy(Configuration config, Processor processor) throws ConfigurationException {
        super(config, processor);
    }

    /**
     * Process the Undo transport package.
     *
     * @param data transport package which it is being processed
     * @throws ProcessingException
     */
    @Override
    public void process(TransportPackage data) throws ProcessingException {
        if (UndoChecker.isUndoEnabled()) {
            String transactionId = data.getTransactionId().toString();
            LOG.debug("Starting to process in pre-transaction phase an Undo transport package for transaction " + transactionId);
            TransactionLog transactionLog = LocalThreadTransaction.get();
            try {
                // Without a transaction log on this thread the phase is skipped quietly.
                if (transactionLog != null) {
                    LOG.debug("Transaction log exists. Will attempt to execute pre-transaction workers if undo transport packages are available.");
                    // Undeploy is handled before Deploy; each call does nothing when its package
                    // file is absent.
                    doProcess(transactionId, transactionLog, "Undeploy", ProcessorPhase.PRE_TRANSACTION);
                    doProcess(transactionId, transactionLog, "Deploy", ProcessorPhase.PRE_TRANSACTION);
                }
            } catch (ProcessingException e) {
                // On failure every item in the Undo report is marked unsuccessful before the same
                // exception is rethrown, so the report never shows partial success.
                UndoExceptionUtil.handleUndoReport(transactionLog.getDeployerTransaction().getUndoReport());
                throw e;
            }
        }
    }
}
