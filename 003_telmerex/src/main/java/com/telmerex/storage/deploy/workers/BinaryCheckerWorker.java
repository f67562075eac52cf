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
 * It is not allowed to deploy a binary to a new location.
 * When the binary is still in use and it is not involved in this transaction.
 *
 * 1. Check if the location of this binary has not changed.
 * 1.1  Retrieve the active thread transaction.
 * 1.1a Check the reference counter for that transaction.
 * 1.1aa    Check if there are any references that reference this binary.
 * 1.1aaa       When there are references, check if these references are part of the transport package.
 * 1.1aaa1          When references exist but they are not involved in this transaction
 *                  it is not allowed to deploy a binary to a new location,
 *                  an exception is thrown.
 * 1.1b In case the current binary does not have a structure group id, a warning is logged.
 * 2. Check that there is not already a different binary deployed to the requested target URL.
 */
public class BinaryCheckerWorker extends TransactionLogItemWorker {

    /**
     * Location check: the binary may move to a new structure group only if every item still
     * referencing it is redeployed in this same transaction. URL check: the target URL must be
     * free or already hold this exact binary and variant.
     */
    private static final Logger LOG = LoggerFactory.getLogger(BinaryCheckerWorker.class);

    private static final long serialVersionUID = 72042469990293267L;

    private TCDURIWrapper binaryURI;

    private String structureGroupId;

    private String urlPath;

    private Set<TCDURIWrapper> transportPackageItemIds;

    /**
     * Create a new BinaryCheckerWorker.
     *
     * @param theBinaryURI
     *            the tcduri of the binary.
     * @param theBinaryStructureGroupId
     *            the structure group id of the binary.
     * @param theBinaryUrlPath
     *            the urlpath of the binary.
     * @param theTransportPackageItemIds
     *            the id's of the items that are part of the transport package.
     * @param theTransactionId
     *            the transaction id.
     */
    public BinaryCheckerWorker(final TCDURI theBinaryURI,
                               final String theBinaryStructureGroupId,
                               final String theBinaryUrlPath,
                               final Set<TCDURIWrapper> theTransportPackageItemIds,
                               final String theTransactionId) {
        // This worker only checks and never writes, so it always runs in deploy mode; doUnDeploy
        // does nothing.
        super(TransactionLogItemWorker.DeployMode.DEPLOY, theTransactionId);

        this.binaryURI = new TCDURIWrapper(theBinaryURI);
        this.structureGroupId = theBinaryStructureGroupId;
        this.urlPath = theBinaryUrlPath;
        this.transportPackageItemIds = theTransportPackageItemIds;
    }

    /**
     * Checks that the binary may be deployed to its location and URL.
     */
    @Override
    public void doDeploy() throws ProcessingException, StorageException {

        BinaryVariantDAO binaryVariantDAO = StorageManagerFactory.getDAOForTransaction(
                                                binaryURI.getPublicationId(),
                                                StorageTypeMapping.BINARY_VARIANT,
                                                getTransactionId());
        // The item id is cast to int for the lookup. A null result means the binary is not stored
        // yet, and then only the URL check below runs.
        BinaryVariant binaryVariant = binaryVariantDAO.findByPrimaryKey(binaryURI.getPublicationId(),
                                                                        (int) binaryURI.getItemId(),
                                                                        binaryURI.getVariantId());

        if ((binaryVariant != null) && !StringUtils.stringEquals(this.structureGroupId, binaryVariant.getStructureGroupId())) {
            if (StringUtils.isNotEmpty(binaryVariant.getStructureGroupId())) {
                // References are looked up under the transaction id bound to the current thread,
                // not under this worker's getTransactionId().
                String transactionId = LocalThreadTransaction.getTransactionId();

                LOG.debug("Active thread transaction: {}.", transactionId);
                Set<TCDURI> references = ReferenceCounter.getInstance()
                        .currentReferencingTo(this.binaryURI.getTCDURI(), transactionId);
                LOG.debug("Existing references to binary {}", references);

                if (!references.isEmpty()) {
                    Set<TCDURI> transportPackageReff = new HashSet<TCDURI>();
                    // The package ids are unwrapped to plain TCDURIs so that removeAll compares
                    // the same type as the reference set. Example: references {A, B} and package
                    // {A} leave {B}, so the deploy fails.
                    for (TCDURIWrapper tcduri : this.transportPackageItemIds) {
                        transportPackageReff.add(tcduri.getTCDURI());
                    }

                    references.removeAll(transportPackageReff);

                    if (!references.isEmpty()) {
                        String msg = "Attempting to deploy a binary " + this.binaryURI.getItemId()
                                + " to a different location while still in use by deployed items "
                                + "that are not being redeployed in this transaction: "
                                + references;
                        throw new ProcessingException(msg);
                    }
                }
            } else {
                // Reached when the stored variant has no structure group. Moving from none to a
                // group is allowed and only logged, whatever references exist.
                if (StringUtils.isEmpty(binaryVariant.getStructureGroupId()) && !StringUtils.isEmpty(this.structureGroupId)) {
                    // when old binary does not have sg set but new binary has one; log warning.
                    LOG.warn("Notice updating binary that currently does not have "
                            + "a structure group set (PublishBinary) with a binary that does have sg set"
                            + " (AddBinary): " + this.binaryURI.getItemId());
                }
            }
        }
        // This runs whether or not the location check ran, so it also applies to binaries deployed
        // for the first time.
        BinaryVariant metaByUrl = binaryVariantDAO.findByURL(binaryURI.getPublicationId(), urlPath);
        if (metaByUrl != null) {
            // An empty stored variant id is normalised to "" before comparing.
            String variantId = BinaryVariantUtils.isEmptyVariantId(metaByUrl.getVariantId())
                    ? "" : metaByUrl.getVariantId();
            // The variant id is compared ignoring case. Example: stored 42:"Thumb" and deploying
            // 42:"thumb" passes, while deploying 43 to the same URL throws.
            if (metaByUrl.getBinaryId() != binaryURI.getItemId() ||
                !StringUtils.stringEqualsIgnoreCase(variantId, binaryURI.getVariantId())) {
                String msg = "Attempting to deploy a binary " + binaryURI.getItemId()
                        + " to a location where a different binary is already stored "
                        + "Existing binary: " + metaByUrl.getBinaryId() + ":" + variantId;
                throw new ProcessingException(msg);
            }
        }
    }

    protected void doUnDeploy() throws ProcessingException, StorageException {
        // NOOP
    }

}
