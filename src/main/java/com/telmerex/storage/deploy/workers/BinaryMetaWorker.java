/*
 * Writes or removes a binary's metadata and one of its variants inside a deployment transaction.
 * The deploy constructor maps a meta object into a storage BinaryMeta and BinaryVariant, while the
 * undeploy constructor keeps only the URI, so each constructor fills just the fields its own mode
 * reads. Deploy stores the variant after the metadata. Undeploy removes the variant first, and
 * removes the metadata only once the binary has no variants left.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BinaryVariantDAO;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.util.TCDURI;

import java.util.Collection;

/**
 * Worker that handles deployment/undeployment of binary metadata
 */
public class BinaryMetaWorker extends TransactionLogItemWorker {

    private static final long serialVersionUID = 1680065350665091192L;

    private BinaryMeta binaryMeta;

    private BinaryVariant binaryVariant;

    /**
     * CREATE or UPDATE as chosen by the caller; it stays null on undeploy workers, so doDeploy
     * must only run on workers built by the first constructor.
     */
    private BinaryMetaDeployMode deployMode;

    /**
     * Set only by the undeploy constructor; deploy workers leave it null.
     */
    private TCDURIWrapper binaryURI;

    public enum BinaryMetaDeployMode {
        CREATE, UPDATE
    }

    public BinaryMetaWorker(com.telmerex.meta.BinaryMeta binaryMeta, BinaryMetaDeployMode deployMode, String transactionId) {
        super(DeployMode.DEPLOY, transactionId);
        this.deployMode = deployMode;
        // Both storage objects are mapped from the same source meta, so they describe the same
        // binary.
        this.binaryMeta = MapperFactory.mapBinaryMeta(binaryMeta);
        this.binaryVariant = MapperFactory.mapBinaryVariant(binaryMeta);
    }

    public BinaryMetaWorker(TCDURI uri, String transactionId) {
        super(DeployMode.UNDEPLOY, transactionId);
        // we set all other fields to null
        this.binaryURI = new TCDURIWrapper(uri);
    }

    @Override
    protected void doDeploy() throws ProcessingException, StorageException {
        // CREATE leaves an existing metadata row as it is and adds only the variant, while UPDATE
        // overwrites the metadata row as well.
        if (deployMode.equals(BinaryMetaDeployMode.CREATE)) {
            // the binary meta is only stored if it is not in the database yet
            ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(binaryMeta.getPublicationId(), StorageTypeMapping.BINARY_META, this.getTransactionId());
            if (itemDAO.findBinaryByPrimaryKey(binaryMeta.getPublicationId(), binaryMeta.getItemId()) == null) {
                itemDAO.store(binaryMeta);
            }
            BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO) StorageManagerFactory.getDAOForTransaction(binaryMeta.getPublicationId(), StorageTypeMapping.BINARY_VARIANT, this.getTransactionId());
            // In both modes the variant is stored after the metadata has been handled.
            binaryVariantDAO.store(binaryVariant);
        } else {
            ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(binaryMeta.getPublicationId(), StorageTypeMapping.BINARY_META, this.getTransactionId());
            BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO) StorageManagerFactory.getDAOForTransaction(binaryMeta.getPublicationId(), StorageTypeMapping.BINARY_VARIANT, this.getTransactionId());
            itemDAO.store(binaryMeta);
            binaryVariantDAO.store(binaryVariant);
        }
    }

    @Override
    protected void doUnDeploy() throws ProcessingException, StorageException {
        BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO) StorageManagerFactory.getDAOForTransaction(binaryURI.getPublicationId(), StorageTypeMapping.BINARY_VARIANT, this
                .getTransactionId());
        // The removal must come first so that the following lookup no longer sees this variant;
        // otherwise the metadata would never be removed.
        binaryVariantDAO.remove(binaryURI.getPublicationId(), (int) binaryURI.getItemId(), binaryURI.getVariantId());
        // when removing the last variant, remove the binary meta itself
        Collection<?> variants = binaryVariantDAO.findByPrimaryKey(binaryURI.getPublicationId(), (int) binaryURI.getItemId());
        // A null result counts as empty. Example: a binary has variants "" and "thumb"; removing
        // "thumb" leaves "", so the metadata stays, and removing "" later deletes it too.
        if ((variants == null) || variants.isEmpty()) {
            ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(binaryURI.getPublicationId(), StorageTypeMapping.BINARY_META, getTransactionId());
            itemDAO.removeBinary(binaryURI.getPublicationId(), (int) binaryURI.getItemId());
        }
    }
}
