/*
 * Queues UNDEPLOY workers for the extension data of the pages and component presentations named in
 * a transport package's processor instruction arguments. When undo is enabled, each PageKey or
 * ComponentPresentationKey argument becomes an ExtensionData holding only a publication id and an
 * object key. That ExtensionData is wrapped in an ExtensionDataWorker and added to the transaction
 * log from LocalThreadTransaction. The object keys follow the same shapes ExtensionDataDeploy
 * builds: the page id, or the component id and template id joined by an underscore.
 */
package com.telmerex.deployer.modules;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.Module;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.deployer.workers.ExtensionDataWorker;
import com.telmerex.storage.model.undo.ExtensionData;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.undo.util.UndoChecker;
import com.telmerex.transport.transportpackage.ComponentPresentationKey;
import com.telmerex.transport.transportpackage.PageKey;
import com.telmerex.transport.transportpackage.ProcessorInstructions;
import com.telmerex.transport.transportpackage.TransportPackage;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtensionDataUndeploy extends Module {
    private static final Logger LOG = LoggerFactory.getLogger(ExtensionDataUndeploy.class);

    public ExtensionDataUndeploy(Configuration config, Processor processor) throws ConfigurationException {
        super(config, processor);
    }

    @Override
    public void process(TransportPackage data) throws ProcessingException {
        // With undo disabled nothing is queued and, unlike the deploy module, no warning is
        // logged.
        if (UndoChecker.isUndoEnabled()) {
            ProcessorInstructions instructions = data.getProcessorInstructions();
            TransactionLog transactionLog = LocalThreadTransaction.get();

            try {
                // The iterator is raw. Arguments of any other type are skipped without a log
                // entry.
                Iterator iterator = instructions.getArguments();
                while (iterator.hasNext()) {
                    Object argument = iterator.next();
                    if (argument instanceof PageKey) {
                        ExtensionDataWorker worker = createExtensionWorkerForPage(argument, transactionLog.getTransactionId());
                        LOG.debug("Created ExtensionDataWorker for undeploy.");
                        transactionLog.addTransactionWorker(worker);
                    } else if (argument instanceof ComponentPresentationKey) {
                        ExtensionDataWorker worker = createExtensionWorkerForComponentPresentation(argument, transactionLog.getTransactionId());
                        LOG.debug("Created ExtensionDataWorker for undeploy.");
                        transactionLog.addTransactionWorker(worker);
                    }
                }
            } catch (StorageException e) {
                // A StorageException from either helper ends the loop and is rethrown wrapped,
                // with the cause kept. Workers added before the failure are not removed here.
                throw new ProcessingException("Could not undeploy extensionData", e);
            }
        }
    }

    /**
     * Sets only the publication id and object key; the content is left unset.
     */
    private ExtensionDataWorker createExtensionWorkerForPage(Object argument, String transactionId) throws StorageException {
        PageKey key = (PageKey) argument;
        ExtensionData extensionData = new ExtensionData();
        extensionData.setPublicationId(key.getId().getPublicationId());
        extensionData.setObjectKey(key.getId().toString());
        return new ExtensionDataWorker(transactionId, extensionData, TransactionLogItemWorker.DeployMode.UNDEPLOY);
    }

    private ExtensionDataWorker createExtensionWorkerForComponentPresentation(Object argument, String transactionId) throws StorageException {
        ComponentPresentationKey key = (ComponentPresentationKey) argument;
        ExtensionData extensionData = new ExtensionData();
        extensionData.setPublicationId(key.getComponentId().getPublicationId());

        // Create the URI from the component key and the template Key, separating it with a _
        extensionData.setObjectKey(key.getComponentId().toString() + "_" + key.getTemplateId().toString());

        return new ExtensionDataWorker(transactionId, extensionData, TransactionLogItemWorker.DeployMode.UNDEPLOY);
    }
}
