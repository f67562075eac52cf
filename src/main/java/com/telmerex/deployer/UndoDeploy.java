package com.telmerex.deployer;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.builders.PublicationBuilder;
import com.telmerex.deployer.builders.TransportPackageBuilder;
import com.telmerex.deployer.builders.exceptions.PackageBuilderException;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.deployer.workers.ProcessorWorker;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.storage.PublicationMapping;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.PublicationDAO;
import com.telmerex.storage.model.undo.UndoStatus;
import com.telmerex.storage.model.undo.UndoTransaction;
import com.telmerex.storage.persistence.undo.UndoHandlingException;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.undo.UndoServiceFactory;
import com.telmerex.storage.undo.util.UndoChecker;
import com.telmerex.storage.util.DAOUtil;
import com.telmerex.transport.TransactionControlType;
import com.telmerex.transport.transportpackage.Publication;
import com.telmerex.transport.transportpackage.TransactionHeader;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCMURI;

import java.io.File;
import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deal with the undo transport package that must be processed.
 *
 */
public class UndoDeploy extends Module {

    private static final Logger LOG = LoggerFactory.getLogger(UndoDeploy.class);

    /**
     * Constructor which calls super Module class with provided configuration and processor.
     *
     * @param config    configuration
     * @param processor processor
     * @throws ConfigurationException
     */
    public UndoDeploy(Configuration config, Processor processor) throws ConfigurationException {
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
        // With Undo disabled the whole module does nothing.
        if (UndoChecker.isUndoEnabled()) {
            try {
                String transactionId = data.getTransactionId().toString();
                LOG.debug("Starting to process an Undo transport package for transaction {}", transactionId);
                UndoStatus undoStatus = UndoServiceFactory.getUndoService().getEligibleEntitiesForUndo(transactionId);
                // The report is attached to the thread's deployer transaction before the error
                // check. A failed Undo therefore still leaves its report available, e.g. for the
                // pre-transaction module to mark unsuccessful.
                LocalThreadTransaction.get().getDeployerTransaction().setUndoReport(undoStatus.getUndoReport());
                // A non-empty reason aborts here, before any package or worker is built.
                handleErrors(undoStatus);
                // The guard avoids walking both entity lists when debug logging is off.
                if (LOG.isDebugEnabled()) {
                    for (Object deployEntity : undoStatus.getEntitiesToDeploy()) {
                        LOG.debug("Found entity eligible to be redeployed: '{}'.", deployEntity);
                    }
                    for (Object undeployEntity : undoStatus.getEntitiesToUndeploy()) {
                        LOG.debug("Found entity eligible to undeployed: '{}'.", undeployEntity);
                    }
                }
                TransactionLog transLog = LocalThreadTransaction.get();
                transLog.getDeployerTransaction().setDeployerAction("Undo");
                StorageToTransportPackageAdapter adapter = new StorageToTransportPackageAdapter(undoStatus);
                // Either package may be null when its mode has no entities; null packages are
                // skipped when workers are created.
                TransportPackage deployTP = createTransportPackage(data, adapter, "Deploy");
                TransportPackage undeployTP = createTransportPackage(data, adapter, "Undeploy");
                LOG.trace("Creating workers for transport packages");
                createWorkersForTransportPackage(transactionId, deployTP, undeployTP);

                // The cleaner is appended after all processor workers, so it comes last among the
                // workers this module adds.
                UndoTransaction undoTransaction = UndoServiceFactory.getUndoService().getCurrentUndoTransaction();
                transLog.addTransactionWorker(new UndoCleanerWorker(undoStatus, undoTransaction));
            } catch (UndoHandlingException | ParseException | PackageBuilderException e) {
                LOG.error("Error occurred while processing the Undo transport package!", e);
                throw new ProcessingException(e);
            }
        }
    }

    /**
     * A null or empty reason counts as success.
     */
    private void handleErrors(UndoStatus undoStatus) throws ProcessingException {
        if (StringUtils.isNotEmpty(undoStatus.getUndoReport().getReason())) {
            throw new ProcessingException("The Undo transaction failed because of " + undoStatus.getUndoReport().getReason() + "!");
        }
    }

    /**
     * It will attempt to create a transport package based on the UndoStatus object resulted from the database
     * Undo. It will adapt the UndoStatus to suit the transport package and will create it.
     *
     * @param data         transport package which it is being processed
     * @param adapter      The adapter holding the UndoStatus to be used for creating the transport package
     * @param deployAction It will tell what kind of TP to create, a Deploy or an Undeploy one.
     * @return An instance of TransportPackage class representing the transport package created.
     */
    private TransportPackage createTransportPackage(TransportPackage data, StorageToTransportPackageAdapter adapter, String deployAction) throws ParseException, ProcessingException, PackageBuilderException {
        String transactionId = data.getTransactionId().toString();
        LOG.trace("Create transport package for {}, {}", deployAction, transactionId);
        TransactionLog transLog = LocalThreadTransaction.get();

        // Parsing the transaction id as a TCMURI can throw ParseException. The header is always of
        // PREPARE control type.
        TransactionHeader tHeaderDeploy = new TransactionHeader(new TCMURI(transactionId), TransactionControlType.PREPARE);
        // Publication meta is looked up once per package, so twice for each processed transaction.
        Publication publication = getPublishedPublicationMeta(transactionId);
        TransportPackageBuilder transportPackageBuilderForDeploy = new TransportPackageBuilder(createUndoTPFolder(transLog.getTransactionsFolder(), deployAction), tHeaderDeploy, deployAction, publication, 6);
        return adapter.getTransportPackage(transportPackageBuilderForDeploy, deployAction);
    }

    /**
     * Retrieves the publication meta wrapped in a publication transport entity.
     *
     * @param transactionId the transaction id used for looking up the Undo transaction.
     * @return The Publication instance wrapped in a transport entity
     * @throws ProcessingException thrown in case any error occurs while retrieving the publication.
     */
    private Publication getPublishedPublicationMeta(String transactionId) throws ProcessingException {
        Publication pub = new Publication();
        try {
            UndoTransaction undoTransaction = UndoServiceFactory.getUndoService().getCurrentUndoTransaction();
            LOG.trace("Trying to retrieve publication mappings for the following transaction id: {}", transactionId);
            // Only the first publication mapping is used. With no current transaction, no mappings
            // or a null first mapping, an empty Publication is returned.
            if (undoTransaction != null && undoTransaction.getPublicationMappings().size() > 0 && undoTransaction.getPublicationMappings().get(0) != null) {
                PublicationMapping publicationMapping = (PublicationMapping) undoTransaction.getPublicationMappings().get(0);
                LOG.trace("Found publication mapping for transaction id {} between real publication id {} and virtual publication id {}", transactionId, publicationMapping.getRealPublicationId(), publicationMapping.getVirtualPublicationId());
                PublicationDAO publicationDAO = (PublicationDAO) DAOUtil.getRightDAO(publicationMapping.getRealPublicationId(), StorageTypeMapping.PUBLICATION);
                com.telmerex.storage.Publication publication = publicationDAO.findById(publicationMapping.getRealPublicationId());
                if (publication != null) {
                    LOG.trace("Retrieved Publication meta: {}", publication);
                } else {
                    // If storage holds no record, a stub carrying only the real publication id is
                    // mapped instead, so the package still names its publication.
                    publication = new com.telmerex.storage.Publication();
                    publication.setId(publicationMapping.getRealPublicationId());
                    LOG.trace("Couldn't find any Publication meta in the published storage for publication id {} so a new one with an id will be created!", publicationMapping.getRealPublicationId());
                }
                PublicationBuilder.mapPublication(publication, pub);
            }
        } catch (StorageException e) {
            LOG.error("Error occurred while retrieving Publication Meta!", e);
            throw new ProcessingException("Error occurred while retrieving Publication Meta!", e);
        } catch (UndoHandlingException e) {
            LOG.error("Error occurred while retrieving transaction!", e);
            throw new ProcessingException("Error occurred while retrieving transaction!", e);
        }
        return pub;
    }

    /**
     * Returns the location of the created Transport Package in the Undo folder for a specific transaction.
     *
     * @param transactionFolder The transaction folder of that specific transaction.
     * @param deployMode        The deploy mode of the Undo transport package.
     * @return The File pointing at the Undo transport package.
     */
    private File createUndoTPFolder(File transactionFolder, String deployMode) {
        // Must stay identical to AbstractUndoTransactionDeploy.getUndoTPFolder, which later reads
        // the packages from this path.
        String folderName = "Undo" + File.separatorChar + deployMode;
        return new File(transactionFolder.getParentFile(), folderName);
    }

    /**
     * Method which is responsible for creating the transaction package workers.
     *
     * @param deployTP     transport package for deployed
     * @param unDeployTP   transport package for undeployed
     * @param transactionId id of transaction which is being processed
     * @throws ProcessingException
     */
    private void createWorkersForTransportPackage(String transactionId, TransportPackage deployTP, TransportPackage unDeployTP) throws ProcessingException {
        TransactionLog transLog = LocalThreadTransaction.get();
        File transactionsFolder = transLog.getTransactionsFolder();
        // One DeployerTransaction is shared by all six worker runs below.
        DeployerTransaction deployerTransaction = new DeployerTransaction();
        deployerTransaction.setTransactionId(transactionId);
        // Phases run in order: pre-processing, processing, post-processing. Within each phase the
        // Undeploy package goes before the Deploy package, and the produced workers are appended
        // in that same order.
        addTransactionWorkers(getProcessorWorker(transactionId, ProcessorPhase.PRE_PROCESSING, unDeployTP, transactionsFolder), deployerTransaction, transLog);
        addTransactionWorkers(getProcessorWorker(transactionId, ProcessorPhase.PRE_PROCESSING, deployTP, transactionsFolder), deployerTransaction, transLog);
        addTransactionWorkers(getProcessorWorker(transactionId, ProcessorPhase.PROCESSING, unDeployTP, transactionsFolder), deployerTransaction, transLog);
        addTransactionWorkers(getProcessorWorker(transactionId, ProcessorPhase.PROCESSING, deployTP, transactionsFolder), deployerTransaction, transLog);
        addTransactionWorkers(getProcessorWorker(transactionId, ProcessorPhase.POST_PROCESSING, unDeployTP, transactionsFolder), deployerTransaction, transLog);
        addTransactionWorkers(getProcessorWorker(transactionId, ProcessorPhase.POST_PROCESSING, deployTP, transactionsFolder), deployerTransaction, transLog);
    }

    /**
     * Returns null for a null package so addTransactionWorkers skips it; the start message is
     * logged only when a worker is made.
     */
    private ProcessorWorker getProcessorWorker(String transactionId, ProcessorPhase processorPhase, TransportPackage transportPackage, File transactionsFolder) {
        if (transportPackage != null) {
            LOG.info("Starting executing of phase: {} for transaction: {}", processorPhase, transactionId);
            ProcessorWorker processorWorker = new ProcessorWorker(transportPackage, processorPhase, transactionsFolder);
            return processorWorker;
        }
        return null;
    }

    private void addTransactionWorkers(ProcessorWorker processorWorker, DeployerTransaction deployerTransaction, TransactionLog transactionLog) throws ProcessingException {
        if (processorWorker != null) {
            // doWork runs immediately; only the workers it yields are added to the thread's log.
            TransactionLog deployTransLog = processorWorker.doWork(deployerTransaction);
            transactionLog.getTransactionWorkers().addAll(deployTransLog.getTransactionWorkers());
        }
    }

}
