/*
 * Stand-in for the Deployer, the host program that loads deployer modules, reads transport packages and hands
 * their items to this program (not part of this program). It deploys one package folder.
 */
package com.telmerex.deployer;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.deployer.model.DeployPackage;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.deployer.model.transaction.TransactionPersistence;
import com.telmerex.deployer.workers.ProcessorWorker;
import com.telmerex.distribution.WorkStepItem;
import com.telmerex.distribution.deployer.DeployerTransaction;
import com.telmerex.distribution.deployer.FinalizeStep;
import com.telmerex.distribution.deployer.PreFinalizeStep;
import com.telmerex.distribution.deployer.ProcessingStep;
import com.telmerex.distribution.deployer.UnzipStep;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.transaction.TransactionLog;
import com.telmerex.storage.transaction.TransactionSource;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.JAXBUtil;
import com.telmerex.util.URIUtils;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Deploys a transport package folder (see {@link TransportPackage}):
 * <ol>
 * <li>reads the package and opens a deployer transaction on the thread;</li>
 * <li>runs the phases pre-transaction, pre-processing, processing, post-processing and post-transaction, each
 * with the processors cd_deployer_conf.xml gives for the package's action; in the processing phase of a Deploy
 * or Undeploy package each item goes to {@link DeploymentHandler} (see {@link ProcessorWorker});</li>
 * <li>persists the transaction into the transactions folder;</li>
 * <li>commits: runs the transaction's workers in one storage transaction, which is rolled back when one fails.</li>
 * </ol>
 * All phases run before the commit; their workers run in the commit. The transaction's state is kept in
 * {@code <transactions folder>/<transaction>.transaction.xml}; the persisted transaction ({@code <transaction>.state}
 * and the {@code <transaction>} folder) is removed after the commit and kept after a failure. Without
 * cd_deployer_conf.xml on the class path no processors run and only the items are deployed.
 */
public final class Deployer {

    private static final Logger LOG = LoggerFactory.getLogger(Deployer.class);

    private static final String CONFIGURATION_FILE = "cd_deployer_conf.xml";

    private static Configuration configuration;

    private Deployer() {
    }

    /**
     * Deploys the package folder given as the first argument; a second argument names the transactions folder.
     * Exits with 0 when the package is deployed, 1 when it is not, 2 on wrong arguments. It exits explicitly
     * because the storage layer keeps threads running.
     */
    public static void main(String[] args) {
        if (args.length < 1 || args.length > 2) {
            System.err.println("Usage: Deployer <package folder> [<transactions folder>]");
            System.exit(2);
        }
        File transactionsFolder = args.length == 2 ? new File(args[1]) : getTransactionsFolder();
        System.exit(deploy(new File(args[0]), transactionsFolder) ? 0 : 1);
    }

    /**
     * @return the deployer configuration, cd_deployer_conf.xml from the class path, or an empty one
     */
    public static synchronized Configuration getConfiguration() {
        if (configuration == null) {
            try {
                configuration = new XMLConfigurationReader().readConfiguration(CONFIGURATION_FILE);
            } catch (ConfigurationException e) {
                LOG.warn("No usable {} ({}); running without processors", CONFIGURATION_FILE, e.getMessage());
                configuration = new Configuration("Deployer");
            }
        }
        return configuration;
    }

    /**
     * @return the configured transactions folder, {@code /Deployer/Queue/Location/@Path} + "/transactions",
     *         or a folder in the temporary directory
     */
    public static File getTransactionsFolder() {
        Configuration queue = getConfiguration().getChild("Queue");
        Configuration location = queue == null ? null : queue.getChild("Location");
        String incoming = location == null ? null : location.getAttribute("Path", null);
        return incoming != null ? new File(incoming, "transactions")
                : new File(System.getProperty("java.io.tmpdir"), "telmerex-deployer" + File.separator + "transactions");
    }

    /**
     * Deploys the package folder with the configured transactions folder.
     *
     * @return true when the package's transaction is committed
     */
    public static boolean deploy(File packageFolder) {
        return deploy(packageFolder, getTransactionsFolder());
    }

    /**
     * Deploys the package folder.
     *
     * @param packageFolder the transport package folder
     * @param transactionsFolder the folder for the transaction's state and the content its workers keep
     * @return true when the package's transaction is committed, false when it failed and was rolled back
     */
    public static boolean deploy(File packageFolder, File transactionsFolder) {
        TransportPackage transportPackage;
        try {
            transportPackage = new TransportPackage(packageFolder);
        } catch (ProcessingException e) {
            LOG.error("Unable to read the transport package " + packageFolder, e);
            return false;
        }
        String transactionId = transportPackage.getTransactionId().toString();
        String action = transportPackage.getProcessorInstructions().getAction() == null ? "Deploy"
                : transportPackage.getProcessorInstructions().getAction();
        LOG.info("{} package {} ({}) of transaction {}", action, packageFolder, describe(packageFolder), transactionId);

        List<WorkStepItem> steps = Arrays.asList(new UnzipStep(), new ProcessingStep(), new PreFinalizeStep(),
                new FinalizeStep());
        DeployerTransaction deployerTransaction = new DeployerTransaction();
        deployerTransaction.setTransactionId(transactionId);
        deployerTransaction.setDeployerAction(action);
        deployerTransaction.setWorkSteps(new ArrayList<>(steps));
        deployerTransaction.setStateFile(new File(transactionsFolder,
                URIUtils.createFileSafeName(transactionId) + ".transaction.xml"));
        transactionsFolder.mkdirs();

        TransactionLog transactionLog = new TransactionLog(transactionId, TransactionSource.DEPLOYER);
        transactionLog.setTransactionFolder(transactionsFolder);
        transactionLog.setDeployerTransaction(deployerTransaction);
        LocalThreadTransaction.set(transactionLog);
        try {
            deployerTransaction.startStep(steps.get(0));
            endStep(deployerTransaction, steps.get(0));
            deployerTransaction.startStep(steps.get(1));
            for (ProcessorPhase phase : ProcessorPhase.values()) {
                ProcessorWorker worker = new ProcessorWorker(transportPackage, phase, transactionsFolder);
                transactionLog.getTransactionWorkers().addAll(worker.doWork(deployerTransaction).getTransactionWorkers());
            }
            endStep(deployerTransaction, steps.get(1));
            deployerTransaction.startStep(steps.get(2));
            TransactionPersistence.persist(transactionLog, transactionsFolder);
            endStep(deployerTransaction, steps.get(2));
            deployerTransaction.startStep(steps.get(3));
            commit(transactionLog);
            endStep(deployerTransaction, steps.get(3));
            TransactionPersistence.remove(transactionId, transactionsFolder);
            LOG.info("Committed transaction {} with {} workers", transactionId, transactionLog.getTransactionWorkers().size());
            return true;
        } catch (Exception e) {
            // also what a storage wrapper throws around a DAO call without the DAO declaring it
            LOG.error("Transaction " + transactionId + " failed; nothing of it is committed", e);
            deployerTransaction.fail(true);
            return false;
        } finally {
            LocalThreadTransaction.set((TransactionLog) null);
        }
    }

    /**
     * Runs the workers of the transaction in one storage transaction of the same id; rolls it back when one fails.
     */
    private static void commit(TransactionLog transactionLog) throws ProcessingException, StorageException {
        String transactionId = transactionLog.getTransactionId();
        StorageManagerFactory.startTransaction(transactionId);
        try {
            // workers may add workers while they run, which they run themselves
            for (TransactionLogItemWorker worker : new ArrayList<>(transactionLog.getTransactionWorkers())) {
                worker.doWork();
            }
            StorageManagerFactory.commitTransaction(transactionId);
        } catch (Exception e) {
            StorageManagerFactory.rollbackTransaction(transactionId);
            throw e;
        }
    }

    /**
     * Ends the step and records the transaction's state.
     */
    private static void endStep(DeployerTransaction deployerTransaction, WorkStepItem step) {
        step.setEndTime(new Date());
        try {
            JAXBUtil.marshalToFile(deployerTransaction, deployerTransaction.getStateFile());
        } catch (JAXBException | IOException e) {
            LOG.warn("Unable to record the state of transaction " + deployerTransaction.getTransactionId(), e);
        }
    }

    /**
     * @return the package's type as a deployer reads it from the name of the package file the folder was
     *         unpacked from ({@code <transaction>.<Type>.zip}), "Content" when the name does not give one
     */
    private static String describe(File packageFolder) {
        try {
            DeployPackage deployPackage = new DeployPackage(new File(packageFolder.getParentFile(),
                    packageFolder.getName() + ".zip"));
            return deployPackage.getType() == null ? "Content" : deployPackage.getType().name();
        } catch (ParseException e) {
            return "Content";
        }
    }
}
