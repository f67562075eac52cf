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
 * Call to 'Deploy' a binary, for use with legacy workers.
 * 
 * @deprecated
 */
@Deprecated
public class BinaryHandler implements TypeHandler {

  private static Logger log = LoggerFactory.getLogger(BinaryHandler.class);

  /**
   * The Broker Binary Meta Home.
   */
  private BinaryMetaHome binaryMetaHome = null;

  /**
   * The Broker Binary Home.
   */
  private BinaryHome binaryHome = null;

  /**
   * Checks if Binary Homes are created successfully.
   * 
   * @throws StorageException
   *           if one of the homes could not be found.
   */
  private void checkHomes() throws StorageException {
    // Both homes are looked up again on every call and replace any earlier field values. The first
    // key is the same value DeploymentHandler maps to this handler.
    binaryMetaHome = (BinaryMetaHome) HomeFactory.findHome(481036337168L);
    binaryHome = (BinaryHome) HomeFactory.findHome(8589934608L);
    // The meta home is checked first, so when both lookups fail the message names the meta home.
    if (binaryMetaHome == null)
    {
      throw new StorageException("Binary meta home object is null, cannot proceed with binary deployment");
    }
    if (binaryHome == null)
    {
      throw new StorageException("Binary home object is null, cannot proceed with binary deployment");
    }
  }

  /**
   * @see com.telmerex.deployer.TypeHandler deploy(TCDURI, Object, File)
   * @param uri
   *          TCDURI binary uri.
   * @param item
   *          Object The item corresponding to the holder to be deployed
   * @param binary
   *          File The file corresponding to the binary data
   * @throws StorageException
   *           Exception if the deploy object is not of correct type.
   */
  public void deploy(final TCDURI uri, final Object item, final File binary) throws StorageException {

    // The item must be a Binary. Any other type throws ClassCastException here, before anything is
    // logged or queued.
    final Binary binaryPackage = (Binary) item;
    final BinaryMeta meta = binaryPackage.getBinaryMetaFacade();
    final BinaryVariant variant = MapperFactory.mapBinaryVariant(meta);

    log.debug("BinaryHandler.deploy got Item: " + item.getClass().getName() + " == " + item);

    // Nothing is stored here. A worker is only queued on the transaction bound to the current
    // thread, and it carries that same transaction's id.
    final TransactionLog transaction = LocalThreadTransaction.get();
    transaction.addTransactionWorker(new BinaryLegacyWorker(binary, new TCDURIWrapper(uri),
            binaryPackage.getPath(), variant, transaction.getTransactionId()));
  }

  /**
   * @see com.telmerex.deployer.TypeHandler#undeploy(TCDURI)
   * @param uri
   *          TCDURI binary uri.
   * @throws StorageException
   *           Exception if any problem occurs whilst accessing home objects.
   */
  public void undeploy(final TCDURI uri) throws StorageException {
    // The undeploy worker is built from the URI and transaction id alone, with no file, path or
    // variant.
    final TransactionLog transaction = LocalThreadTransaction.get();
    transaction.addTransactionWorker(new BinaryLegacyWorker(new TCDURIWrapper(uri), transaction.getTransactionId()));
  }

}
