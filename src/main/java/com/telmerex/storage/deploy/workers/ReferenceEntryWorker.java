/*
 * Replaces or removes an item's references through the shared ReferenceCounter within a
 * transaction. Both constructors copy the URIs into TCDURIWrapper objects, and both do* methods
 * turn them back into TCDURI. The counter may append workers to the current thread's transaction
 * list. Each do* method therefore notes how many workers existed before the call and runs any
 * extra ones itself at once with doWork.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.services.ReferenceCounter;
import com.telmerex.util.TCDURI;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReferenceEntryWorker extends TransactionLogItemWorker {

    private static final Logger LOG = LoggerFactory.getLogger(ReferenceEntryWorker.class);
    private static final long serialVersionUID = 6126098551584345256L;

    private TCDURIWrapper itemURI;
    /**
     * Set only in deploy mode and null for undeploy workers.
     */
    private Set<TCDURIWrapper> references;

    public ReferenceEntryWorker(TCDURI itemURI, Set<TCDURI> references, String transactionId) {

        super(DeployMode.DEPLOY, transactionId);

        // URIs are kept in serializable wrappers.
        this.itemURI = new TCDURIWrapper(itemURI);

        // Each reference is wrapped one at a time, and the order of the input set is not kept.
        this.references = new HashSet<TCDURIWrapper>();
        for (TCDURI tcduri : references) {
            this.references.add(new TCDURIWrapper(tcduri));
        }
    }

    public ReferenceEntryWorker(TCDURI itemURI, String transactionId) {

        super(DeployMode.UNDEPLOY, transactionId);

        // URIs are kept in serializable wrappers.
        this.itemURI = new TCDURIWrapper(itemURI);

    }

    @Override
    public void doDeploy() throws ProcessingException, StorageException {
        TCDURI iURI = itemURI.getTCDURI();
        // Rebuilt from the wrappers on every call, because the counter takes TCDURI values.
        Set<TCDURI> reff = new HashSet<TCDURI>();
        for (TCDURIWrapper tcduri : references) {
            reff.add(tcduri.getTCDURI());
        }

        List<TransactionLogItemWorker> transactionWorkers = LocalThreadTransaction.get().getTransactionWorkers();
        // Size taken before the counter runs. If the list grows, the entries from this index on
        // are the workers the counter added.
        int initialLength = transactionWorkers.size();
        ReferenceCounter.getInstance().replaceReferences(iURI, reff, getTransactionId());
        List<TransactionLogItemWorker> newWorkers = LocalThreadTransaction.get().getTransactionWorkers();
        TransactionLogItemWorker[] finalWorkers = transactionWorkers.toArray(new TransactionLogItemWorker[newWorkers.size()]);
        if (initialLength != finalWorkers.length) {
            LOG.debug("ReferenceCounter added {} more workers. Directly executing all of them.", finalWorkers.length - initialLength);
            // Only the entries past the earlier count are run here; the earlier workers are left
            // as they are.
            for (int i = initialLength; i < finalWorkers.length; i++) {
                finalWorkers[i].doWork();
            }
        }
    }

    @Override
    public void doUnDeploy() throws ProcessingException, StorageException {
        TCDURI iURI = itemURI.getTCDURI();
        List<TransactionLogItemWorker> transactionWorkers = LocalThreadTransaction.get().getTransactionWorkers();
        // A snapshot copy, so its length is the worker count before removeReferences runs.
        TransactionLogItemWorker[] initialWorkers = transactionWorkers.toArray(new TransactionLogItemWorker[transactionWorkers.size()]);
        ReferenceCounter.getInstance().removeReferences(iURI, getTransactionId());
        List<TransactionLogItemWorker> newWorkers = LocalThreadTransaction.get().getTransactionWorkers();
        TransactionLogItemWorker[] finalWorkers = transactionWorkers.toArray(new TransactionLogItemWorker[newWorkers.size()]);
        if (initialWorkers.length != finalWorkers.length) {
            LOG.debug("ReferenceCounter added {} more workers. Directly executing all of them.", finalWorkers.length - initialWorkers.length);
            // As in doDeploy, each worker past the old count is run directly with doWork.
            for (int i = initialWorkers.length; i < finalWorkers.length; i++) {
                finalWorkers[i].doWork();
            }
        }
    }

}
