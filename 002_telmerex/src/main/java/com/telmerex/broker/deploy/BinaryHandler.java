/*
 * Deploys and undeploys binaries by queuing BinaryLegacyWorker instances on the transaction bound
 * to the current thread, without writing anything itself. deploy turns the transport Binary's meta
 * into a storage BinaryVariant and gives the worker the file, URI wrapper, binary path, variant
 * and transaction id. undeploy gives the worker only the URI wrapper and transaction id. The
 * storage work therefore happens when that transaction runs its workers. Both methods dereference
 * the thread's TransactionLog, so the calling thread must have one.
 */
package com.telmerex.broker.deploy;

import com.telmerex.broker.HomeFactory;
import com.telmerex.broker.StorageException;
import com.telmerex.broker.binaries.BinaryHome;
import com.telmerex.broker.binaries.meta.BinaryMetaHome;
import com.telmerex.deployer.TypeHandler;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.meta.BinaryMeta;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.deploy.workers.BinaryLegacyWorker;
import com.telmerex.storage.deploy.workers.TCDURIWrapper;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.Binary;
import com.telmerex.util.TCDURI;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the TypeHandler interface for Transport objects
 */
@Deprecated
public class BinaryHandler implements TypeHandler
{

    private static Logger log = LoggerFactory.getLogger(BinaryHandler.class);

    private BinaryMetaHome binaryMetaHome = null;
    private BinaryHome binaryHome = null;

    /**
     * Looks up both homes from HomeFactory by numeric key and stores them in the fields. It throws
     * StorageException if either lookup returns null, checking the meta home first.
     */
    private void checkHomes() throws StorageException
    {
        this.binaryMetaHome = (BinaryMetaHome) HomeFactory
                                               .findHome(481036337168L /* com.telmerex.broker.binaries.meta.BinaryMetaHome */);
        this.binaryHome = (BinaryHome) HomeFactory.findHome(8589934608L /* com.telmerex.broker.binaries.BinaryHome */);

        if (this.binaryMetaHome == null)
        {
            throw new StorageException(
                            "Binary meta home object is null, cannot proceed with binary deployment");
        }

        if (this.binaryHome == null)
        {
            throw new StorageException("Binary home object is null, cannot proceed with binary deployment");
        }
    }

    /**
     * item must be a transport Binary, otherwise the cast throws ClassCastException before any
     * worker is queued. The variant is mapped before the debug line, so a mapping failure logs
     * nothing here.
     */
    public void deploy(TCDURI binaryMetaURI, Object item, File file) throws StorageException
    {
        Binary binary = (Binary) item;

        BinaryMeta binaryMeta = binary.getBinaryMetaFacade();
        BinaryVariant binaryVariant = MapperFactory.mapBinaryVariant(binaryMeta);

        log.debug("BinaryHandler.deploy got Item: " + item.getClass().getName() + " == " + item);

        TransactionLog transaction = LocalThreadTransaction.get();
        transaction.addTransactionWorker(
                        new BinaryLegacyWorker(file, new TCDURIWrapper(binaryMetaURI), binary.getPath(), binaryVariant,
                                        transaction.getTransactionId()));
    }

    /**
     * Only the URI identifies what to remove; this worker gets no file, path or variant.
     */
    public void undeploy(TCDURI binaryMetaURI) throws StorageException
    {
        TransactionLog transaction = LocalThreadTransaction.get();
        transaction.addTransactionWorker(
                        new BinaryLegacyWorker(new TCDURIWrapper(binaryMetaURI), transaction.getTransactionId()));
    }
}
