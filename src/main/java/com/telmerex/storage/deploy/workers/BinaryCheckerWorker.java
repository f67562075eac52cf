/*
 * Guards a binary deployment before anything is written. It throws ProcessingException in two
 * cases: when the binary would move to a new structure group while items outside the transport
 * package still reference it, or when its URL already holds a different binary. Only doDeploy does
 * work, reading through DAOs bound to the worker's transaction and through the reference counter.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BinaryVariantDAO;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.services.ReferenceCounter;
import com.telmerex.util.BinaryVariantUtils;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCDURI;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks if the new binary can be deployed.
 * <p/>
 * Throws an exception if there is an existing meta data, different from the new
 * one thats being deployed and it's referenced by other items (components)
 */
public class BinaryCheckerWorker extends TransactionLogItemWorker {

    private static final Logger LOG = LoggerFactory.getLogger(BinaryCheckerWorker.class);

    private static final long serialVersionUID = 72042469990293267L;

    private TCDURIWrapper binaryURI;

    private String structureGroupId;

    private String urlPath;

    /**
     * URIs of the items in the transport package being deployed; references from these items do
     * not block relocation, because they are redeployed together with the binary.
     */
    private Set<TCDURIWrapper> transportPackageItemIds;

    public BinaryCheckerWorker(TCDURI binaryURI, String structureGroupId, String urlPath, Set<TCDURIWrapper> transportPackageItemIds, String transactionId) {
        super(DeployMode.DEPLOY, transactionId);
        this.binaryURI = new TCDURIWrapper(binaryURI);
        this.structureGroupId = structureGroupId;
        this.urlPath = urlPath;
        this.transportPackageItemIds = transportPackageItemIds;
    }

    @Override
    public void doDeploy() throws ProcessingException, StorageException {
        BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO) StorageManagerFactory.getDAOForTransaction(binaryURI.getPublicationId(),
                StorageTypeMapping.BINARY_VARIANT, getTransactionId());
        // The item id is narrowed to int to match the DAO key. A null result means this variant
        // was never deployed, so the relocation check is skipped.
        BinaryVariant binaryVariant = binaryVariantDAO.findByPrimaryKey(binaryURI.getPublicationId(), (int) binaryURI.getItemId(), binaryURI.getVariantId());
        // The relocation check applies only when a stored variant exists and its structure group
        // differs from the incoming one.
        if ((binaryVariant != null) && !StringUtils.stringEquals(structureGroupId, binaryVariant.getStructureGroupId())) {
            // A non-empty stored structure group means the binary already lives elsewhere, so it
            // may move only if no outside item still references it.
            if (StringUtils.isNotEmpty(binaryVariant.getStructureGroupId())) {
                // deployed and trying to deploy again in a different location
                String transactionId = LocalThreadTransaction.getTransactionId();
                LOG.debug("Active thread transaction: {}.", transactionId);
                // References are looked up under the thread's current transaction id, which comes
                // from LocalThreadTransaction rather than from this worker's own transaction id.
                Set<TCDURI> references = ReferenceCounter.getInstance().currentReferencingTo(binaryURI.getTCDURI(), transactionId);
                LOG.debug("Existing references to binary {}", references);
                if (!references.isEmpty()) {
                    // check if the items referencing this binary are deployed in this same transport package,
                    // if not throw an exception
                    Set<TCDURI> transportPackageReff = new HashSet<TCDURI>();
                    for (TCDURIWrapper tcduri : transportPackageItemIds) {
                        transportPackageReff.add(tcduri.getTCDURI());
                    }
                    // Example: references {A, B} and package items {A, C} leave {B}, so the deploy
                    // fails naming B; with package items {A, B} nothing is left and the check
                    // passes.
                    references.removeAll(transportPackageReff);
                    if (!references.isEmpty()) {
                        String msg = "Attempting to deploy a binary " + binaryURI.getItemId() + " to a " + "different location while " + "still in use by deployed items that are not being redeployed in this transaction: "
                                + references;
                        throw new ProcessingException(msg);
                    }
                }
            } else if (StringUtils.isEmpty(binaryVariant.getStructureGroupId()) && (!StringUtils.isEmpty(structureGroupId))) {
                // The stored variant has no structure group but the incoming one does; this move
                // is allowed and only logged.
                LOG.warn("Notice updating binary that currently does not have a structure group set (PublishBinary) "
                        + "with a binary that does have sg set (AddBinary): " + binaryURI.getItemId()
                );
            }
        }
        // This second check runs whether or not the first lookup found a variant: whatever is
        // stored at the target URL in this publication must be this same binary and variant.
        BinaryVariant metaByUrl = binaryVariantDAO.findByURL(binaryURI.getPublicationId(), urlPath);
        if (metaByUrl != null) {
            // A stored variant id judged empty by BinaryVariantUtils is compared as "", so it can
            // match an incoming empty variant id.
            String variantId = BinaryVariantUtils.isEmptyVariantId(metaByUrl.getBinaryVariantId().getVariantId()) ? "" : metaByUrl.getBinaryVariantId().getVariantId();
            // Example: the URL holds binary 12 with an empty variant; deploying 12 with an empty
            // variant passes, but deploying 13, or 12 with variant "thumb", throws.
            if ((metaByUrl.getBinaryVariantId().getBinaryId() != binaryURI.getItemId()) || (!StringUtils.stringEqualsIgnoreCase(variantId, binaryURI.getVariantId()))) {
                String msg = "Attempting to deploy a binary " + binaryURI.getItemId() + " to a " + "location where a different binary is already stored " + "Existing binary: "
                        + metaByUrl.getBinaryVariantId().getBinaryId() + ":" + variantId;
                throw new ProcessingException(msg);
            }
        }
    }

    /**
     * Undeploy has nothing to check and leaves storage untouched.
     */
    @Override
    protected void doUnDeploy() throws ProcessingException, StorageException {
    }
}
