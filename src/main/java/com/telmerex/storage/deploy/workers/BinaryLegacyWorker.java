/*
 * Applies one binary to the legacy broker stores as a transaction log item: deploy writes the
 * binary file and its metadata, and undeploy removes both. Each operation first obtains the binary
 * and binary metadata homes, failing with StorageException if either is missing. It then looks up
 * the existing metadata record by the wrapped URI, which decides between update and create, or
 * whether anything is removed.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.HomeFactory;
import com.telmerex.broker.StorageException;
import com.telmerex.broker.binaries.BinaryHome;
import com.telmerex.broker.binaries.meta.BinaryMetaHome;
import com.telmerex.data.BinaryData;
import com.telmerex.data.BinaryDataFile;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.meta.BinaryMeta;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.util.StringUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryLegacyWorker extends TransactionLogItemWorker {
    private static Logger log = LoggerFactory.getLogger(BinaryLegacyWorker.class);

    private static final long serialVersionUID = -7847769469848883524L;

    private TCDURIWrapper binaryURI;

    private File binaryFile;

    private String binaryPath;

    private BinaryVariant binaryVariant;

    public BinaryLegacyWorker(File binaryFile, TCDURIWrapper binaryURI, String binaryPath, BinaryVariant binaryVariant, String transactionId) {
        super(DeployMode.DEPLOY, transactionId);
        this.binaryURI = binaryURI;
        this.binaryFile = binaryFile;
        this.binaryPath = binaryPath;
        this.binaryVariant = binaryVariant;
    }

    /**
     * In the undeploy constructor the file, path and variant stay null; only doDeploy reads them.
     */
    public BinaryLegacyWorker(TCDURIWrapper binaryURI, String transactionId) {
        super(DeployMode.UNDEPLOY, transactionId);
        this.binaryURI = binaryURI;
    }

    @Override
    protected void doDeploy() throws ProcessingException, StorageException {
        BinaryMetaHome bMetaHome = null;
        BinaryHome bHome = null;

        bMetaHome = checkBinaryMetaHomes();
        bHome = checkBinaryHomes();

        BinaryMeta originalBinaryMeta = bMetaHome.findByPrimaryKey(binaryURI.getTCDURI());
        BinaryData binaryData;

        // The cast narrows the item id to int, so an id above Integer.MAX_VALUE would wrap to a
        // different value.
        binaryData = new BinaryDataFile(
                binaryURI.getTCDURI().getPublicationId(),
                (int) binaryURI.getTCDURI().getItemId(),
                binaryFile,
                binaryURI.getTCDURI().getVariantId());

        // Despite its name, oldBinaryMeta is the metadata built from the deployed variant, and it
        // is what both branches write.
        BinaryMeta oldBinaryMeta = MapperFactory.mapBinaryMeta(this.binaryVariant);
        if (originalBinaryMeta != null) {

            // The update receives both the path recorded in the stored metadata and the new path.
            // In both branches the file is written before its metadata.
            bHome.update(
                    binaryData,
                    originalBinaryMeta.getPath(),
                    this.binaryPath);

            bMetaHome.update(oldBinaryMeta);
        } else {
            bHome.create(binaryData, this.binaryPath);

            bMetaHome.create(oldBinaryMeta);
        }
    }

    @Override
    protected void doUnDeploy() throws ProcessingException, StorageException {
        BinaryMetaHome bMetaHome = null;
        BinaryHome bHome = null;
        bMetaHome = checkBinaryMetaHomes();

        bHome = checkBinaryHomes();

        BinaryMeta binaryMeta = bMetaHome.findByPrimaryKey(binaryURI.getTCDURI());

        // Nothing is removed when no metadata exists, since the binary's stored path comes only
        // from that record. The path is read from the object fetched before the metadata is
        // removed.
        if (binaryMeta != null) {
            bMetaHome.remove(binaryURI.getTCDURI());

            // A non-empty variant id selects the remove overload that takes it. A null or empty
            // id, as in a URI without a variant, uses the three-argument form.
            if (StringUtils.isNotEmpty(binaryURI.getTCDURI().getVariantId())) {
                bHome.remove(
                        binaryURI.getTCDURI().getPublicationId(),
                        ((int) binaryURI.getTCDURI().getItemId()),
                        binaryURI.getTCDURI().getVariantId(),
                        binaryMeta.getPath());
            } else {
                bHome.remove(
                        binaryURI.getTCDURI().getPublicationId(),
                        ((int) binaryURI.getTCDURI().getItemId()),
                        binaryMeta.getPath());
            }
        }
    }

    private BinaryHome checkBinaryHomes() throws StorageException {
        // home type key for binary content
        BinaryHome bHome = (BinaryHome) HomeFactory.findHome(8589934608L);
        // Failing here stops the deployment before any store is written, with a clearer message
        // than a later NullPointerException.
        if (bHome == null) {
            throw new StorageException("Binary home object is null, cannot proceed with binary deployment");
        }
        return bHome;
    }

    private BinaryMetaHome checkBinaryMetaHomes() throws StorageException {
        // home type key for binary metadata
        BinaryMetaHome bMetaHome = (BinaryMetaHome) HomeFactory.findHome(481036337168L);

        if (bMetaHome == null) {
            throw new StorageException("Binary meta home object is null, cannot proceed with binary deployment");
        }

        return bMetaHome;
    }
}
