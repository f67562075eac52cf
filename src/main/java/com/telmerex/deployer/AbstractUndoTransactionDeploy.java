package com.telmerex.deployer;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.deployer.workers.ProcessorWorker;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.URIUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class which is used to handle the undo transport packages
 *
 */
public abstract class AbstractUndoTransactionDeploy extends Module {

    private final Logger log = LoggerFactory.getLogger(AbstractUndoTransactionDeploy.class);

    /**
     * Constructor which call super class Module with Configuration and processor objects.
     *
     * @param config    configuration
     * @param processor processor
     * @throws ConfigurationException
     */
    public AbstractUndoTransactionDeploy(Configuration config, Processor processor) throws ConfigurationException {
        super(config, processor);
    }

    /**
     * Method which is responsible for creating the transaction package workers.
     *
     * @param transactionId        transaction id which is executing
     * @param transportPackage     transport package which is being processed
     * @param transLog             transaction log
     * @param processorPhase The processing phase which will be used
     */
    protected void createWorkersForTransportPackage(String transactionId, TransportPackage transportPackage, TransactionLog transLog, ProcessorPhase processorPhase) throws ProcessingException {
        // A fresh DeployerTransaction carrying only the transaction id is handed to the worker;
        // the workers it produces are then merged into the caller's log.
        DeployerTransaction deployTrx = new DeployerTransaction();
        deployTrx.setTransactionId(transactionId);
        log.info("Starting executing of phase: {} for transaction: {}", processorPhase, transactionId);
        ProcessorWorker processorWorker = new ProcessorWorker(transportPackage, processorPhase, transLog.getTransactionsFolder());
        TransactionLog postTransactionTransLog = processorWorker.doWork(deployTrx);
        log.info("Finished execution of phase: {} for transaction: {}", processorPhase, transactionId);
        // This appends rather than replaces, so calling it once per deploy mode collects the
        // workers of both packages in the same log.
        transLog.getTransactionWorkers().addAll(postTransactionTransLog.getTransactionWorkers());
    }

    /**
     * Returns the location of the Transport Package in the Undo folder for a specific transaction.
     *
     * @param transactionFolder The transaction folder of that specific transaction.
     * @param deployMode        The deploy mode of the Undo transport package.
     * @return The File pointing at the Undo transport package.
     */
    protected File getUndoTPFolder(File transactionFolder, String deployMode) {
        // Resolves to a sibling of the transactions folder, e.g. /x/Transactions gives
        // /x/Undo/Deploy. It must stay identical to the folder UndoDeploy builds packages into, or
        // the later phases find nothing.
        String folderName = "Undo" + File.separatorChar + deployMode;
        return new File(transactionFolder.getParentFile(), folderName);
    }

    /**
     * Runs the given phase on the Undo transport package of the given deploy mode, if such a package exists.
     */
    protected void doProcess(String transactionId, TransactionLog transLog, String deployMode, ProcessorPhase processorPhase) throws ProcessingException {
        File tpFolder = getUndoTPFolder(transLog.getTransactionsFolder(), deployMode);
        if (tpFolder.exists()) {
            // The expected file name is the file-safe form of the transaction id followed by
            // ".PREPARE".
            String tpFileName = URIUtils.createFileSafeName(transactionId) + ".PREPARE";
            File tpFile = new File(tpFolder, tpFileName);
            // A missing folder or file is not an error. The phase is simply skipped for that
            // deploy mode, e.g. when no package was built for it.
            if (tpFile.exists()) {
                log.debug("Using the {} package at '{}'.", deployMode, tpFile);
                TransportPackage transportPackage = new TransportPackage(tpFile);
                createWorkersForTransportPackage(transactionId, transportPackage, transLog, processorPhase);
                log.debug("Finished handling {} package at '{}'.", deployMode, tpFile);
            }
        }
    }

    /**
     * Main method to process Undo transport package.
     *
     * @param data transport package which is being processed
     * @throws ProcessingException
     */
    public abstract void process(TransportPackage data) throws ProcessingException;
}
