/*
 * Deploys and removes a binary's file content together with its metadata and variant records, all
 * through DAOs bound to one transaction. The deploy constructor hands the content to ContentWorker
 * under the variant's path, and doDeploy reads it back with readContents, writes the file, then
 * stores the metadata and the variant. The undeploy constructor keeps only the publication, binary
 * and variant ids. doUnDeploy then deletes the variant row, then the file, and finally the
 * metadata once no variant remains.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.storage.BinaryContent;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BinaryContentDAO;
import com.telmerex.storage.dao.BinaryVariantDAO;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.util.StringUtils;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker that handles deployment/undeployment of binaries
 */
public class BinaryWorker extends ContentWorker {
    private static final Logger LOG = LoggerFactory.getLogger(BinaryWorker.class);

    private static final long serialVersionUID = -9018829022413536789L;

    private BinaryMeta binaryMeta;

    private BinaryVariant binaryVariant;

    /**
     * Selects the content DAO on deploy; undeploy derives its own extension from the stored path.
     */
    private String fileExtension;

    private String relativePath;

    /**
     * This field, binaryId and variantId are set only by the undeploy constructor; on deploy
     * workers they stay zero and null.
     */
    private int publicationId;

    private int binaryId;

    private String variantId;

    public BinaryWorker(String transactionId,
                        BinaryContent binaryContent,
                        BinaryMeta binaryMeta, BinaryVariant binaryVariant,
                        String fileExtension, String relativePath, File transactionsFolder)
            throws StorageException {

        // The store location comes from a static helper because no instance method may run before
        // the super call returns.
        super(transactionId, getTransactionStoreLocation(binaryVariant), transactionsFolder, binaryContent.getContent());
        this.binaryMeta = binaryMeta;
        this.binaryVariant = binaryVariant;
        this.fileExtension = fileExtension;
        this.relativePath = relativePath;
    }

    public BinaryWorker(String transactionId,
                        int publicationId,
                        int binaryId,
                        String variantId) {
        super(transactionId);
        this.publicationId = publicationId;
        this.binaryId = binaryId;
        this.variantId = variantId;
    }

    public void doDeploy() throws ProcessingException, StorageException {
        // The content is read back from the transaction store and keyed by the metadata's
        // publication and item id plus the variant's id.
        BinaryContent binaryContent = new BinaryContent(binaryMeta.getPublicationId(),
                binaryMeta.getItemId(),
                binaryVariant.getBinaryVariantId().getVariantId(),
                readContents());

        BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO) StorageManagerFactory.getDAOForTransaction(binaryMeta.getPublicationId(), StorageTypeMapping.BINARY_VARIANT, getTransactionId());
        ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(binaryMeta.getPublicationId(), StorageTypeMapping.BINARY_META, getTransactionId());

        // An existing variant means the binary was deployed before, so its stored path goes to
        // update and the old file can be replaced by the one at relativePath.
        BinaryVariant originalBinaryMeta = binaryVariantDAO.findByPrimaryKey(binaryMeta.getPublicationId(), binaryMeta.getItemId(), binaryVariant.getBinaryVariantId().getVariantId());

		BinaryContentDAO bcDAO =(BinaryContentDAO)StorageManagerFactory.getDAOForTransaction(binaryMeta.getPublicationId(),
		        StorageTypeMapping.BINARY_CONTENT, fileExtension, getTransactionId());
		if (originalBinaryMeta != null) {
			bcDAO.update(binaryContent, originalBinaryMeta.getPath(), relativePath);
		} else {
			bcDAO.create(binaryContent, relativePath);
		}

        // The records are stored only after the file write returned without throwing.
        itemDAO.store(binaryMeta);
        binaryVariantDAO.store(binaryVariant);
    }

    public void doUnDeploy() throws ProcessingException, StorageException {
        BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.BINARY_VARIANT, getTransactionId());
        ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.BINARY_META, getTransactionId());
        BinaryVariant binaryVariant = binaryVariantDAO.findByPrimaryKey(publicationId, binaryId, variantId);
        if (binaryVariant != null) {
            binaryVariant.setBinaryMeta(null);
            binaryVariantDAO.remove(publicationId, binaryId, variantId);

            String binaryPath = binaryVariant.getPath();
            // The extension keeps its dot, so "/img/logo.png" gives ".png" and that picks the
            // content DAO. The stored path must contain a dot: otherwise lastIndexOf returns -1
            // and substring(-1) throws.
            String fileExtension = binaryPath.substring(binaryPath.lastIndexOf("."));

			BinaryContentDAO bcDAO = (BinaryContentDAO)StorageManagerFactory.getDAOForTransaction(publicationId,
			        StorageTypeMapping.BINARY_CONTENT, fileExtension, getTransactionId());
            // A null or empty variant id reaches the content DAO as null.
            if (StringUtils.isNotEmpty(variantId)) {
				bcDAO.remove(publicationId, binaryId, variantId, binaryVariant.getPath());
			} else {
				// empty variant id
				bcDAO.remove(publicationId, binaryId, null, binaryVariant.getPath());
			}

            // This lookup runs after the removal, so an empty list means the removed variant was
            // the binary's last one.
            List<BinaryVariant> binaryVariants = binaryVariantDAO.findByPrimaryKey(publicationId, binaryId);
            if (binaryVariants.isEmpty()) {
                LOG.debug("Undeploying binary metadata, there are no references to the binary metadata anymore");
                itemDAO.removeBinary(publicationId, binaryId);
            }
        }
    }

    @Override
    protected String getContentType() {
        return "binaries";
    }

    /**
     * Called inside the constructor's super arguments; the variant's path becomes ContentWorker's
     * transaction store location.
     */
    private static String getTransactionStoreLocation(BinaryVariant binaryVariant) {

        return binaryVariant.getPath();
    }
}
