/*
 * Checks, before a binary is deployed, that the deploy will not leave existing references pointing
 * at a moved binary and will not overwrite a different binary at the target URL; it writes nothing
 * itself. doDeploy first loads any existing variant for the binary's publication, item and variant
 * through a DAO bound to this worker's transaction. If that variant sits in a different, non-empty
 * structure group, it asks ReferenceCounter for current references under the thread's transaction
 * id and fails if any remain after discarding items that travel in the same transport package. It
 * then looks the target URL up and fails unless the variant stored there is this same binary.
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

public class BinaryCheckerWorker extends TransactionLogItemWorker {
    private static final long serialVersionUID = 72042469990293267L;

    private static final Logger log = LoggerFactory.getLogger(BinaryCheckerWorker.class);

    /**
     * Wrapped at construction so publication, item and variant ids can be read from one object
     * throughout doDeploy.
     */
    private TCDURIWrapper binaryURI;

    private String structureGroupId;

    private String urlPath;

    /**
     * Items deployed in the same transaction; references coming from them are not counted as
     * blocking a move, because they are being redeployed too.
     */
    private Set<TCDURIWrapper> transportPackageItemIds;

    public BinaryCheckerWorker(TCDURI binaryURI,
                               String structureGroupId,
                               String urlPath,
                               Set<TCDURIWrapper> transportPackageItemIds,
                               String transactionId) {
        // Always created in DEPLOY mode.
        super(DeployMode.DEPLOY, transactionId);
        this.binaryURI = new TCDURIWrapper(binaryURI);
        this.structureGroupId = structureGroupId;
        this.urlPath = urlPath;
        this.transportPackageItemIds = transportPackageItemIds;
    }

    @Override
    public void doDeploy()
            throws ProcessingException, StorageException {

        BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO) StorageManagerFactory
                .getDAOForTransaction(binaryURI.getPublicationId(),
                                      StorageTypeMapping.BINARY_VARIANT,
                                      getTransactionId());

        // The item id is narrowed from long to int for the DAO; a null result means nothing is
        // deployed yet for this key, so part #1 is skipped entirely.
        BinaryVariant binaryVariant = binaryVariantDAO.findByPrimaryKey(binaryURI.getPublicationId(),
                                                                        (int) binaryURI.getItemId(),
                                                                        binaryURI.getVariantId());

        // part #1: prevent from attempting to move a binary while is in use
        if (binaryVariant != null
                && !StringUtils.stringEquals(structureGroupId, binaryVariant.getStructureGroupId())) {
            // the deployed binary has an SG, so moving it is an error while it is still referenced
            if (StringUtils.isNotEmpty(binaryVariant.getStructureGroupId())) {
                // References are looked up with the transaction id bound to the current thread,
                // which is separate from the id this worker was built with and used for the DAO.
                String transactionId = LocalThreadTransaction.getTransactionId();
                log.debug("Active thread transaction: {}.", transactionId);
                Set<TCDURI> references =
                        ReferenceCounter.getInstance().currentReferencingTo(binaryURI.getTCDURI(), transactionId);

                log.debug("Existing references to binary {}", references);
                if (!references.isEmpty()) {
                    Set<TCDURI> transportPackageReff = new HashSet<TCDURI>();

                    for (TCDURIWrapper tcduri : transportPackageItemIds) {
                        transportPackageReff.add(tcduri.getTCDURI());
                    }

                    // removeAll changes the returned set in place. Example: references {A, B} and
                    // package items {B} leave {A}, so the exception lists [A]; package items {A,
                    // B} leave it empty and the check passes.
                    references.removeAll(transportPackageReff);
                    if (!references.isEmpty()) {
                        String msg =
                                new StringBuilder()
                                        .append("Attempting to deploy a binary ")
                                        .append(binaryURI.getItemId())
                                        .append(" to a different location while ")
                                        .append("still in use by deployed items that are not being " +
                                                        "redeployed in this transaction: ")
                                        .append(references).toString();
                        throw new ProcessingException(msg);
                    }
                }
                // if no references exist, we're ok
            } else {
                // existing binary has no group id currently, which is expected for PublishBinary;
                // will just print a warning
                if (!StringUtils.isEmpty(structureGroupId)
                        && StringUtils.isEmpty(binaryVariant.getStructureGroupId())) {
                    // Reached only when the stored variant has no structure group, so this fires
                    // just when the incoming structure group is non-empty; an empty-to-empty
                    // change stays silent and never fails.
                    log.warn(
                            "Notice updating binary that currently does not have a structure group set "
                                    + "(PublishBinary) with a binary that does have sg set (AddBinary): "
                                    + binaryURI.getItemId());
                }
            }
        }

        // part #2: prevent from attempting to move/create a binary in a location where another one already exists
        BinaryVariant metaByUrl = binaryVariantDAO.findByURL(binaryURI.getPublicationId(), urlPath);
        // Runs for every deploy, whether or not part #1 found a stored variant, so a brand-new
        // binary is also checked against the URL.
        if (metaByUrl != null) {
            // we have an error condition, unless this is the same item, ergo same binary
            String variantId =
                    BinaryVariantUtils.isEmptyVariantId(metaByUrl.getBinaryVariantId().getVariantId())
                            ? ""
                            : metaByUrl.getBinaryVariantId().getVariantId();

            // Variant ids that BinaryVariantUtils treats as empty are compared as "", item ids
            // numerically and variant ids ignoring case. Example: stored 42:"A" against incoming
            // 42:"a" passes, while stored 43:"a" against incoming 42:"a" throws.
            if (metaByUrl.getBinaryVariantId().getBinaryId() != binaryURI.getItemId()
                    || !StringUtils.stringEqualsIgnoreCase(variantId, binaryURI.getVariantId())) {
                String msg =
                        new StringBuilder()
                                .append("Attempting to deploy a binary ")
                                .append(binaryURI.getItemId())
                                .append(" to a location where a different binary is already stored ")
                                .append("Existing binary: ")
                                .append(metaByUrl.getBinaryVariantId().getBinaryId()).append(":")
                                .append(variantId)
                                .toString();
                throw new ProcessingException(msg);
            }
        }
    }

    @Override
    protected void doUnDeploy()
            throws ProcessingException, StorageException {
    }
}
