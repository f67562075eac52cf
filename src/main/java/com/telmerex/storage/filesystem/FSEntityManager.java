/*
 * Stages filesystem writes and deletes for one transaction in a private temp folder and applies
 * them to real storage on commit. The persist methods write content to a TransactionalFile's temp
 * file and record PERSIST, while remove deletes any staged temp copy and records REMOVE. commit
 * first copies each existing target into a .rollback folder, then applies the actions in recorded
 * order, and restores from those copies if anything fails. merge and isRemoved let readers see
 * staged state before commit. startTransaction must run first so the temp folder exists.
 */
package com.telmerex.storage.filesystem;

import com.telmerex.broker.StorageException;
import com.telmerex.util.FileUtils;
import com.telmerex.util.StringUtils;
import com.telmerex.util.URIUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class FSEntityManager {
  private static final Logger LOG = LoggerFactory.getLogger(FSEntityManager.class);

  private enum Action {
    PERSIST, REMOVE
  }

  private final String transactionId;
  private final File tempStorageLocation;
  private final File rollbackFolder;

  /**
   * LinkedHashMap keeps the order targets were first recorded, so commit and rollback walk them in
   * that order.
   */
  private Map<TransactionalFile, Action> entityActions = new LinkedHashMap<TransactionalFile, Action>();

  public FSEntityManager(String transactionId, String storageId, String tempFSTransactionLocation) {
    // An empty location falls back to the JVM temp directory.
    String tmpFSTransactionLocation = StringUtils.isEmpty(tempFSTransactionLocation) ? System.getProperty("java.io.tmpdir") : tempFSTransactionLocation; //$NON-NLS-1$
    this.transactionId = transactionId;
    // The folder name joins the file-safe transaction ID, the storage ID and a random UUID, so two
    // managers for the same transaction and storage still get separate folders.
    this.tempStorageLocation = new File(tmpFSTransactionLocation, URIUtils.createFileSafeName(transactionId) + "_" + storageId + "_" + UUID.randomUUID().toString()); //$NON-NLS-1$ //$NON-NLS-2$
    // Kept inside the temp folder, so removing that folder also discards the backups.
    this.rollbackFolder = new File(tempStorageLocation, ".rollback"); //$NON-NLS-1$
  }

  private void persist(TransactionalFile txFile) {
    entityActions.put(txFile, Action.PERSIST);
  }

  private void remove(TransactionalFile txFile) {
    entityActions.put(txFile, Action.REMOVE);
  }

  public void commit() throws StorageException, IOException {
    LOG.debug("Starting commit on transaction {}.", transactionId); //$NON-NLS-1$
    // Backups must exist before any real file is touched; rollback takes an existing
    // rollbackFolder as the sign that commit had begun.
    prepareRollback();

    try {
      for (Map.Entry<TransactionalFile, Action> filePairAction : entityActions.entrySet()) {
        TransactionalFile txFile = filePairAction.getKey();

        Action action = filePairAction.getValue();
        switch (action) {
          case PERSIST:
            // Overwrites the real target with the staged temp file.
            FileUtils.copy(txFile.getTempFile(), txFile, true);
            continue; // Move to next node;
          case REMOVE:
            // Removing a target that does not exist is a no-op; otherwise empty parent folders are
            // pruned up to the document root.
            if (txFile.exists()) {
              FileUtils.removeFile(txFile);
              FileUtils.removeEmptyFolders(txFile.getDocumentRoot(), txFile.getParentFile());
            }
            continue; // Move to next node;
          // Unreachable while Action has only PERSIST and REMOVE.
          default:
            throw new StorageException("Unknown action given to process while committing: " + action); //$NON-NLS-1$

        }
      }
      LOG.info("Commit successful for transaction {}.", transactionId); //$NON-NLS-1$
    } catch (StorageException e) {
      LOG.error("Error during commit, starting roll back.", e); //$NON-NLS-1$
      rollback();
      throw e;
    } catch (IOException e) {
      LOG.error("Error during commit, starting roll back.", e); //$NON-NLS-1$
      rollback();
      throw e;
    } finally {
      // Removes the temp folder if rollback has not already done so, on success and failure alike.
      if (tempStorageLocation.exists()) {
        LOG.debug("Cleaning up transaction {}.", transactionId); //$NON-NLS-1$
        FileUtils.removeFolder(tempStorageLocation);
      }
    }
  }

  /**
   * Only targets that exist now get a backup; a target without one is treated by rollback as new
   * and deleted.
   */
  private void prepareRollback() throws IOException {
    LOG.debug("Preparing files for rollback just in case."); //$NON-NLS-1$
    rollbackFolder.mkdir();

    for (TransactionalFile txFile : entityActions.keySet()) {

      File rollbackFile = getRollbackFile(txFile);
      rollbackFile.getParentFile().mkdirs();
      if (txFile.exists()) {
        FileUtils.copy(txFile, getRollbackFile(txFile));
      }
    }
  }

  /**
   * Strips the temp folder path from the temp file path and re-roots the rest under
   * rollbackFolder; for example, temp folder /tmp/t1 and temp file /tmp/t1/pub/a.html give
   * /tmp/t1/.rollback/pub/a.html.
   */
  private File getRollbackFile(TransactionalFile txFile) {
    String relativeFile = txFile.getTempFile().getPath().replace(tempStorageLocation.getPath(), "");
    return new File(rollbackFolder, relativeFile);
  }

  public void startTransaction() throws StorageException {
    LOG.debug("Starting transaction {}.", transactionId); //$NON-NLS-1$
    tempStorageLocation.mkdirs();
    // mkdirs can fail quietly, so existence is checked explicitly.
    if (!tempStorageLocation.exists()) {
      throw new StorageException("Could not create temporary transaction location: " + tempStorageLocation); //$NON-NLS-1$
    }
  }

  /**
   * With a rollback folder, each backed-up target is restored and each target lacking a backup is
   * deleted. Without one, commit never touched real storage, so only the temp folder is removed.
   */
  public void rollback() throws StorageException, IOException {
    if (rollbackFolder.exists()) {
      LOG.debug("Starting rollback for transaction {}.", transactionId); //$NON-NLS-1$
      for (TransactionalFile txFile : entityActions.keySet()) {
        File rollbackFile = getRollbackFile(txFile);
        if (rollbackFile.exists()) {
          FileUtils.copy(rollbackFile, txFile);
        } else if (txFile.exists()) {
          FileUtils.removeFile(txFile);
        }
      }
    } else {
      LOG.debug("Nothing to roll back for transaction {}.", transactionId); //$NON-NLS-1$
    }
    LOG.debug("Cleaning up transaction {}.", transactionId); //$NON-NLS-1$
    if (tempStorageLocation.exists()) {
      FileUtils.removeFolder(tempStorageLocation);
    }
  }

  /**
   * Compares path strings, so the file must be given in the same form as the TransactionalFile's
   * path.
   */
  public boolean isRemoved(File file) {
    if (file != null) {
      for (Map.Entry<TransactionalFile, Action> entityEntry : entityActions.entrySet()) {
        if (entityEntry.getValue() == Action.REMOVE && entityEntry.getKey().toString().equals(file.toString())) {
          return true;
        }
      }
    }
    return false;
  }

  public String getTransactionId() {
    return transactionId;
  }

  /**
   * Writes only to the temp file; the real file stays unchanged until commit.
   */
  public void persist(InputStream input, File storageRoot, String relativePath) throws IOException {
    LOG.debug("Persisting {} in transaction {}.", relativePath, transactionId); //$NON-NLS-1$
    TransactionalFile txFile = new TransactionalFile(tempStorageLocation, storageRoot, relativePath);
    FileUtils.copy(input, txFile.getTempFile(), true);
    persist(txFile);
  }

  public void persist(String inputContent, File storageRoot, String relativePath) throws IOException {
    LOG.debug("Persisting {} in transaction {}.", relativePath, transactionId); //$NON-NLS-1$
    TransactionalFile txFile = new TransactionalFile(tempStorageLocation, storageRoot, relativePath);
    FileUtils.writeFile(txFile.getTempFile(), inputContent);
    persist(txFile);
  }

  public void persistUTF8File(String inputContent, File storageRoot, String relativePath) throws IOException {
    LOG.debug("Persisting {} in transaction {}.", relativePath, transactionId); //$NON-NLS-1$
    TransactionalFile txFile = new TransactionalFile(tempStorageLocation, storageRoot, relativePath);
    FileUtils.writeUTF8File(txFile.getTempFile(), inputContent);
    persist(txFile);
  }

  public void persist(Document itemMetaDocument, File storageRoot, String relativePath) throws IOException {
    LOG.debug("Persisting {} in transaction {}.", relativePath, transactionId); //$NON-NLS-1$
    TransactionalFile txFile = new TransactionalFile(tempStorageLocation, storageRoot, relativePath);
    FileUtils.writeDocument(itemMetaDocument, txFile.getTempFile());
    persist(txFile);
  }

  /**
   * Drops any copy staged by an earlier persist and prunes empty temp folders, then records REMOVE
   * so commit deletes the real file.
   */
  public void remove(File storageRoot, String relativePath) {
    LOG.debug("Removing {} in transaction {}.", relativePath, transactionId); //$NON-NLS-1$
    TransactionalFile txFile = new TransactionalFile(tempStorageLocation, storageRoot, relativePath);
    if (txFile.getTempFile().exists()) {
      FileUtils.removeFile(txFile.getTempFile());
      FileUtils.removeEmptyFolders(tempStorageLocation, txFile.getTempFile().getParentFile());
    }
    remove(txFile);
  }

  /**
   * Returns the temp file of a staged entry whose relative path matches, otherwise realFile; with
   * no break, the last match in entityActions wins.
   */
  public File merge(File realFile, String relativePath) {
    LOG.trace("Merging {} in transaction {}.", relativePath, transactionId); //$NON-NLS-1$
    File returnFile = realFile;
    for (Map.Entry<TransactionalFile, Action> entry : entityActions.entrySet()) {
      TransactionalFile tFile = entry.getKey();
      String tRelative = tFile.getRelativePath();
      if (relativePath.equals(tRelative)) {
        returnFile = tFile.getTempFile();
      }
    }
    return returnFile;
  }
}
