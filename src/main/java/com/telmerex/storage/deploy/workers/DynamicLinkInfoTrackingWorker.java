/*
 * Records, for one item, the set of items it links to in the transaction's dynamic link store. The
 * constructor wraps the item URI and each linked URI in TCMURIWrapper and keeps them. Deploy
 * unwraps them into a fresh set and stores that set under the item's URI. If the DAO cannot be
 * found or storing fails, the error is logged at debug level and the transaction goes on. Undeploy
 * does nothing.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.DynamicLinkDAO;
import com.telmerex.util.TCMURI;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicLinkInfoTrackingWorker extends TransactionLogItemWorker
{
    private static final long serialVersionUID = 72042469990293267L;

    private final static Logger log = LoggerFactory.getLogger(DynamicLinkInfoTrackingWorker.class);

    private TCMURIWrapper itemURI;
    private Set<TCMURIWrapper> linkedItemURIs;

    /**
     * The linked URIs are copied into a new set, so later changes to the caller's set do not reach
     * this worker.
     */
    public DynamicLinkInfoTrackingWorker(TCMURI itemURI, Set<TCMURI> linkedItemURIs, String transactionId)
    {
        super(TransactionLogItemWorker.DeployMode.DEPLOY, transactionId);
        this.itemURI = new TCMURIWrapper(itemURI);
        this.linkedItemURIs = new HashSet<TCMURIWrapper>();
        for (TCMURI tcmuri : linkedItemURIs)
        {
            this.linkedItemURIs.add(new TCMURIWrapper(tcmuri));
        }
    }

    @Override    protected void doDeploy() throws ProcessingException, StorageException
    {
        DynamicLinkDAO dynamicLinkDAO = null;
        try
        {
            // The DAO is chosen by the publication of the linking item.
            dynamicLinkDAO = (DynamicLinkDAO)StorageManagerFactory.getDAOForTransaction(itemURI.getPubId(), StorageTypeMapping.DYNAMIC_LINK, getTransactionId());
            if (dynamicLinkDAO != null)
            {
                Set<TCMURI> lItems = new HashSet<TCMURI>();
                for (TCMURIWrapper tcmuri : linkedItemURIs)
                {
                    lItems.add(tcmuri.getTCMURI());
                }
                // The whole set of linked items is passed in one call, keyed by the linking item.
                dynamicLinkDAO.store(itemURI.getTCMURI(), lItems);
            }
        }
        catch (StorageException e)
        {
            log.debug("Error looking up the dynamic link dao");
        }

    }

    @Override    protected void doUnDeploy() throws ProcessingException, StorageException
    {
        // no undeploy processing on DynamicLinks
    }
}
