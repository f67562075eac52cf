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
import java.util.function.BiConsumer;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The binary worker will either update or create a binary, both the binary content and the binary metadata.
 */
public class BinaryWorker extends ContentWorker {

    private static final Logger LOG = LoggerFactory.getLogger(BinaryWorker.class);

    private static final long serialVersionUID = -9018829022413536789L;

    private BinaryMeta binaryMeta;
    private BinaryVariant binaryVariant;
    private String fileExtension;
    private String relativePath;

    private int publicationId;
    private int binaryId;
    private String variantId;

    /**
     * Constructor for deploy transaction.
     *
     * @param theTransaction           Represents the current transaction.
     * @param theBinaryContent         the binary content.
     * @param theBinaryMeta            the binary meta info.
     * @param theBinaryVariant         the binary variant.
     * @param theFileExtension         the extension of the file.
     * @param theRelativePath          the relative path of the file.
     * @param transactionsFolder       the folder to store the contents of the transaction log.
     * @param contentReader            function to read the contents of the item.
     * @param resourceContentConsumer  writer for the contents of the item.
     */
    public BinaryWorker(final String theTransaction, final BinaryContent theBinaryContent,
                        final BinaryMeta theBinaryMeta, final BinaryVariant theBinaryVariant, final String theFileExtension,
                        final String theRelativePath, File transactionsFolder,
                        final Function<File, byte[]> contentReader, final BiConsumer<File, byte[]> resourceContentConsumer) throws StorageException {
        // The super constructor writes the content into the transaction folder right away, so the
        // content and variant must be non-null here. The store location comes from a static helper
        // because instance methods cannot be called before super() returns.
        super(theTransaction, getTransactionStoreLocation(theBinaryVariant), transactionsFolder, theBinaryContent.getContent(), contentReader, resourceContentConsumer);
        this.binaryMeta = theBinaryMeta;
        this.binaryVariant = theBinaryVariant;

        this.fileExtension = theFileExtension;
        this.relativePath = theRelativePath;
    }

    /**
     * Constructor for undeploy transaction.
     *
     * @param theTransaction Represents the current transaction.
     * @param thePublicationId the publication id.
     * @param theBinaryId the binary id.
     * @param theVariantId the variant id.
     */
    public BinaryWorker(String theTransaction, int thePublicationId, int theBinaryId, String theVariantId) {
        // Only doUnDeploy reads these three ids. binaryMeta, binaryVariant and the stored content
        // stay unset in this mode.
        super(theTransaction);
        this.publicationId = thePublicationId;
        this.binaryId = theBinaryId;
        this.variantId = theVariantId;
    }

    /**
     * Deploy method: Check if we are dealing with update or create, then store the content and the metadata.
     */
    @Override
    public void doDeploy()  throws ProcessingException, StorageException {
        // The content is read back from the copy in the transaction folder rather than kept in
        // memory by the worker.
        BinaryContent binaryContent = new BinaryContent(
                binaryMeta.getNamespaceId(),
                binaryMeta.getPublicationId(),
                binaryMeta.getItemId(),
                binaryVariant.getVariantId(),
                readContents());

        String fileExtension = this.fileExtension;
        String relativePath = this.relativePath;

        BinaryVariantDAO binaryVariantMetaDAO = StorageManagerFactory.getDAOForTransaction(
                binaryMeta.getPublicationId(),
                StorageTypeMapping.BINARY_VARIANT,
                getTransactionId());
        ItemDAO<BinaryMeta> binaryItemDAO = StorageManagerFactory.getDAOForTransaction(
                binaryMeta.getPublicationId(),
                StorageTypeMapping.BINARY_META,
                getTransactionId());
        // Whether a variant already exists decides update or create. An update also gets the
        // previously stored path along with the new relative path.
        BinaryVariant originalBinaryMeta =
                binaryVariantMetaDAO.findByPrimaryKey(binaryMeta.getPublicationId(),
                binaryMeta.getItemId(),
                binaryVariant.getVariantId());
        BinaryContentDAO<BinaryContent> bcDAO = StorageManagerFactory.getDAOForTransaction(
                binaryMeta.getPublicationId(),
                StorageTypeMapping.BINARY_CONTENT,
                fileExtension,
                getTransactionId());
        if (originalBinaryMeta != null) {
            bcDAO.update(binaryContent, originalBinaryMeta.getPath(), relativePath);
        } else {
            bcDAO.create(binaryContent, relativePath);
        }
        // Metadata is stored only after the content write has returned.
        binaryItemDAO.store(binaryMeta);
        binaryVariantMetaDAO.store(binaryVariant);
    }

    @Override
    public void doUnDeploy() throws ProcessingException, StorageException {
        BinaryVariantDAO binaryDAO = StorageManagerFactory.getDAOForTransaction(publicationId,
                StorageTypeMapping.BINARY_VARIANT,
                getTransactionId());
        ItemDAO<BinaryMeta> binaryMetaDAO = StorageManagerFactory.getDAOForTransaction(publicationId,
                StorageTypeMapping.BINARY_META,
                getTransactionId());
        final BinaryVariant binaryVariant = binaryDAO.findByPrimaryKey(publicationId, binaryId, variantId);
        if (binaryVariant != null) {
            // The variant is detached from its binary meta before removal. The meta itself is
            // removed below, and only once no variant is left.
            binaryVariant.setBinaryMeta(null);
            binaryDAO.remove(this.publicationId, this.binaryId, this.variantId);
            final String binaryPath = binaryVariant.getPath();
            // The extension keeps its dot and selects the content DAO. Example: "img/logo.png"
            // gives ".png". A path with no dot makes lastIndexOf return -1, and substring(-1)
            // throws StringIndexOutOfBoundsException.
            final String fileExtension = binaryPath.substring(binaryPath.lastIndexOf("."));
            BinaryContentDAO<BinaryContent> binaryContentDAO = StorageManagerFactory
                            .getDAOForTransaction(publicationId, StorageTypeMapping.BINARY_CONTENT,
                            fileExtension, getTransactionId());
            // Both a null and an empty variant id reach the content DAO as null.
            if (StringUtils.isNotEmpty(variantId)) {
                binaryContentDAO.remove(publicationId, binaryId, variantId,
                        binaryVariant.getPath());
            } else {
                binaryContentDAO.remove(publicationId, binaryId, null,
                        binaryVariant.getPath());
            }
            // The remaining variants are counted after this removal, so the binary metadata goes
            // only with the last variant.
            List<BinaryVariant> binaryVariants = binaryDAO
                    .findByPrimaryKey(this.publicationId, this.binaryId);
            if (binaryVariants.isEmpty()) {
                LOG.debug("Undeploying binary metadata, "
                       + "there are no references to the binary metadata anymore");
                binaryMetaDAO.removeBinary(this.publicationId, this.binaryId);
            }
        }
    }

    /**
     * @return Returns the type of content to be stored on disk.
     */
    @Override
    protected String getContentType() {
        // Used as a folder name in the transaction path, so it must stay constant and file-safe.
        return "binaries";
    }

    /**
     * Here is where we can overwrite the path to where the binary will be stored in the file system.
     * @param binaryVariant the binary variant.
     * @return the path to where the binary will be stored in the filesystem.
     */
    private static String getTransactionStoreLocation(BinaryVariant binaryVariant) {
        // Static because it is evaluated inside the super() call. The variant's storage path
        // doubles as the file's location within the transaction folder.
        return binaryVariant.getPath();
    }
}
