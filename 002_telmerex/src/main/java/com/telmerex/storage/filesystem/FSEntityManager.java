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

/**
 * Collects the files one transaction writes or deletes, staging written content in a private temp
 * folder and applying it all at commit.
 */
public class FSEntityManager
{

  private final Logger log = LoggerFactory.getLogger(FSEntityManager.class);

  private final String transactionId;

  private final File tempStorageLocation;

  private final File rollbackFolder;

  private enum Action
  {
    PERSIST, REMOVE;
  }

  /**
   * Insertion order is kept, so commit applies actions in registration order; putting an equal key
   * again overwrites its action without moving it.
   */
  private Map<TransactionalFile, Action> entityActions = new LinkedHashMap<TransactionalFile, Action>();

  public FSEntityManager(String transactionId, String storageId, String tempFSTransactionLocation)
  {
    // sanity check if the transactionLocation is empty then use the temp directory of the current system
    tempFSTransactionLocation = StringUtils.isEmpty(tempFSTransactionLocation) ? System.getProperty("java.io.tmpdir") : tempFSTransactionLocation;
    this.transactionId = transactionId;
 
    // The random UUID keeps two managers for the same transaction and storage from sharing a
    // folder.
    tempStorageLocation = new File(tempFSTransactionLocation, URIUtils.createFileSafeName(transactionId) + "_" + storageId + "_" + UUID.randomUUID().toString());
    
    // Rollback copies live inside the temp folder, so deleting that folder also deletes them.
    rollbackFolder = new File(tempStorageLocation, ".rollback");
  }

  private void persist(TransactionalFile txFile)
  {
    entityActions.put(txFile, Action.PERSIST);
  }

  private void remove(TransactionalFile txFile)
  {
    entityActions.put(txFile, Action.REMOVE);
  }

  /**
   * Start the commit process. Move the files to the correct location and remove the files in the remove map.
   * 
   * @throws StorageException
   * @throws IOException
   */
  public void commit() throws StorageException, IOException
  {
    log.debug("Starting commit on transaction {}.", transactionId);
    // This runs before the try, so if it throws, no file has changed and neither rollback nor temp
    // cleanup runs.
    prepareRollback();
    try
    {
      for (Map.Entry<TransactionalFile, FSEntityManager.Action> filePairAction : entityActions.entrySet())
      {
        TransactionalFile txFile = filePairAction.getKey();
        Action action = filePairAction.getValue();
        switch (action)
        {
          case PERSIST:
            FileUtils.copy(txFile.getTempFile(), txFile, true);
            break;
          case REMOVE:
            // A file not on disk is skipped; after a delete, folders left empty are pruned up to
            // the document root.
            if (txFile.exists())
            {
              FileUtils.removeFile(txFile);
              FileUtils.removeEmptyFolders(txFile.getDocumentRoot(), txFile.getParentFile());
            }
            break;
          default:
            throw new StorageException("Unknown action given to process while committing: " + action);
        }
      }
      log.info("Commit successful for transaction {}.", transactionId);
    }
    catch (StorageException e)
    {
      log.error("Error during commit, starting roll back.", e);
      // Restores the backed up files and deletes the temp folder before the exception is rethrown.
      rollback();
      throw e;
    }
    catch (IOException e)
    {
      log.error("Error during commit, starting roll back.", e);
      rollback();
      throw e;
    }
    finally
    {
      // Runs after both success and failure, deleting staged files and rollback copies.
      if (tempStorageLocation.exists()) // don't try to clean up if the folder did not exist
      {
        log.debug("Cleaning up transaction {}.", transactionId);
        FileUtils.removeFolder(tempStorageLocation);
      }
    }
  }

  /**
   * Preparing for rollback by copying the final destination file to the rollback folder.
   * 
   * @throws IOException
   */
  private void prepareRollback() throws IOException
  {
    log.debug("Preparing files for rollback just in case.");
    // mkdir, not mkdirs: this relies on startTransaction having created tempStorageLocation.
    rollbackFolder.mkdir();
    for (TransactionalFile txFile : entityActions.keySet())
    {
      File rollbackFile = getRollbackFile(txFile);
      rollbackFile.getParentFile().mkdirs();
      if (txFile.exists())
      {
        // we only copy the file to be rolled back if it already exists
        // otherwise we don't need to roll back anything
        FileUtils.copy(txFile, getRollbackFile(txFile));
      }
    }
  }

  /**
   * Returns the file to roll back for the given transactional file.
   * 
   * @param txFile a transactional file
   * @return a file from the rollback directory of this transaction
   */
  private File getRollbackFile(TransactionalFile txFile)
  {
    // For a temp file /tmp/tx/a/b.xml and tempStorageLocation /tmp/tx this yields /a/b.xml,
    // resolved to /tmp/tx/.rollback/a/b.xml.
    String relativeFile = txFile.getTempFile().getPath().replace(tempStorageLocation.getPath(), "");
    return new File(rollbackFolder, relativeFile);
  }

  /**
   * Starting the transaction by creating the transaction location in the temp folder.
   * 
   * @throws StorageException
   */
  public void startTransaction() throws StorageException
  {
    log.debug("Starting transaction {}.", transactionId);
    tempStorageLocation.mkdirs();
    if (!tempStorageLocation.exists())
    {
      throw new StorageException("Could not create temporary transaction location: " + tempStorageLocation);
    }
  }

  /**
   * Start a rollback. Copy the "to be rolled back" folder back into the storage folder.
   * 
   * @throws StorageException
   * @throws IOException
   */
  public void rollback() throws StorageException, IOException
  {
    // The rollback folder exists only once commit has started, so an earlier rollback just
    // discards staged files and leaves storage untouched.
    if (rollbackFolder.exists())
    {
      log.debug("Starting rollback for transaction {}.", transactionId);
      for (TransactionalFile txFile : entityActions.keySet())
      {
        File rollbackFile = getRollbackFile(txFile);
        FileUtils.copy(rollbackFile, txFile);
      }
    }
    else
    {
      log.debug("Nothing to roll back for transaction {}.", transactionId);
    }
    log.debug("Cleaning up transaction {}.", transactionId);
    if (tempStorageLocation.exists()) // don't try to clean up if the folder did not exist
    {
      FileUtils.removeFolder(tempStorageLocation);
    }
  }

  public boolean isRemoved(File file)
  {
    if (file != null)
    {
      for (Map.Entry<TransactionalFile, Action> entityEntry : entityActions.entrySet())
      {
        // Matches by path string, not by File identity.
        if (entityEntry.getValue() == Action.REMOVE && entityEntry.getKey().toString().equals(file.toString()))
        {
          return true;
        }
      }
    }
    return false;
  }

  public String getTransactionId()
  {
    return transactionId;
  }

  public void persist(InputStream input, File storageRoot, String relativePath) throws IOException
  {
    log.debug("Persisting {} in transaction {}.", relativePath, transactionId);
    TransactionalFile txFile  = new TransactionalFile(tempStorageLocation, storageRoot, relativePath);
    // The staged file is written first; the action is recorded only if the write succeeds.
    FileUtils.copy(input, txFile.getTempFile(), true);
    persist(txFile);
  }

  public void persist(String inputContent, File storageRoot, String relativePath) throws IOException
  {
    log.debug("Persisting {} in transaction {}.", relativePath, transactionId);
    TransactionalFile txFile  = new TransactionalFile(tempStorageLocation, storageRoot, relativePath);
    FileUtils.writeFile(txFile.getTempFile(), inputContent);
    persist(txFile);
  }

  public void persistUTF8File(String inputContent, File storageRoot, String relativePath) throws IOException
  {
    log.debug("Persisting {} in transaction {}.", relativePath, transactionId);
    TransactionalFile txFile  = new TransactionalFile(tempStorageLocation, storageRoot, relativePath);
    FileUtils.writeUTF8File(txFile.getTempFile(), inputContent);
    persist(txFile);
  }

  public void persist(Document itemMetaDocument, File storageRoot, String relativePath) throws IOException
  {
    log.debug("Persisting {} in transaction {}.", relativePath, transactionId);
    TransactionalFile txFile  = new TransactionalFile(tempStorageLocation, storageRoot, relativePath);
    FileUtils.writeDocument(itemMetaDocument, txFile.getTempFile());
    persist(txFile);
  }

  public void remove(File storageRoot, String relativePath)
  {
    log.debug("Removing {} in transaction {}.", relativePath, transactionId);
    TransactionalFile txFile = new TransactionalFile(tempStorageLocation, storageRoot, relativePath);
    
    // needs to be removed if this exists in the temp file to be rolled back and in the temp folder
    if (txFile.getTempFile().exists())
    {
      FileUtils.removeFile(txFile.getTempFile());
      FileUtils.removeEmptyFolders(tempStorageLocation, txFile.getTempFile().getParentFile());
    }
    remove(txFile);
  }

  // Returns the file of this transaction for the relative path, or the real file if the transaction has none
  public File merge(File realFile, String relativePath)
  {
    log.trace("Merging {} in transaction {}.", relativePath, transactionId);

    File returnFile = realFile;
    // Entries with either action match and there is no break, so the last matching entry wins.
    for (Map.Entry<TransactionalFile, Action> entry : entityActions.entrySet())
    {
      TransactionalFile tFile = entry.getKey();
      String tRelative = tFile.getRelativePath();
      if (relativePath.equals(tRelative))
      {
        returnFile = tFile.getTempFile();
      }
    }
    return returnFile;
  }
}
