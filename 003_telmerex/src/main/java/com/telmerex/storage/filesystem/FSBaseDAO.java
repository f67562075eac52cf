package com.telmerex.storage.filesystem;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.AbstractBaseDAO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.w3c.dom.Document;

/**
 * The base DAO implemented using the files and the file system as storage.
 * 
 */
public abstract class FSBaseDAO extends AbstractBaseDAO {

  /**
   * Passed to the base class as the storage type, so every DAO in this hierarchy reports the same
   * type.
   */
  public static final String STORAGE_TYPE = "filesystem";

  private File storageLocation;
  private FSEntityManager entityManager;
  /**
   * Starts false, so a DAO writes straight under storageLocation until setDefault(true) adds the
   * per-publication folder.
   */
  private boolean isDefault = false;

  public FSBaseDAO(String storageId, String storageName, File storageLocation, FSEntityManager entityManager) {
    super(storageId, storageName, STORAGE_TYPE);
    this.storageLocation = storageLocation;
    this.entityManager = entityManager;
  }

  /**
   * This constructor leaves entityManager null, so every persist, remove and merge here goes
   * straight to the file system.
   */
  public FSBaseDAO(String storageId, String storageName, File storageLocation) {
    super(storageId, storageName, STORAGE_TYPE);
    this.storageLocation = storageLocation;
  }

  public boolean isDefault() {
    return isDefault;
  }

  public void setDefault(boolean isDefault) {
    this.isDefault = isDefault;
  }

  @Override
  public String getBindingName() {
    // Example: storageId "s1" and storageName "main" give "s1FSmain".
    return this.storageId + "FS" + this.storageName;
  }

  protected File getStorageLocation() {
    return this.storageLocation;
  }

  /**
   * Gets the location for storing files for the publicationId.
   * 
   * @param publicationId
   *          the publication Id
   * 
   * @return the file representing the root position of the filesystem for this publication
   * 
   * @throws StorageException
   *           can be thrown when there are ways in which this operation can fail
   */
  protected File getStorageLocation(int publicationId) throws StorageException {
    // The default storage gives each publication its own folder, so publication 5 maps to
    // storageLocation/pub5. Otherwise all publications share one root, and the same relativePath
    // from two publications names the same file.
    if (this.isDefault) {
      return new File(storageLocation, "pub" + publicationId);
    } else {
      return this.storageLocation;
    }
  }

  /**
   * Persists the inputStream as a file having the relativePath under the file system for the publication Id.
   * 
   * @param input
   *          the stream from which the content will be read
   * @param publicationId
   *          the publication Id
   * @param relativePath
   *          the relative path of the newly created file
   * 
   * @throws StorageException
   *           can be thrown when there are ways in which this operation can fail
   */
  protected void persist(InputStream input, int publicationId, String relativePath) throws StorageException {
    File storageRoot = getStorageLocation(publicationId);

    // With an entity manager the write is handed over entirely, including any directory handling;
    // none of the code below runs.
    if (this.entityManager == null) {
      Path destination = storageRoot.toPath().resolve(relativePath);
      
      try {
        // Missing parent directories are created here, before copying, so a relativePath with new
        // subfolders can be written.
        if(!Files.exists(destination.getParent())){
          Files.createDirectories(destination.getParent());
        }
        FileUtils.copy(input, destination);
      } catch (IOException e) {
        throw new StorageException("IO error creating new file", e);
      }
    } else {
      try {
        entityManager.persist(input, storageRoot, relativePath);
      } catch (IOException e) {
        throw new StorageException("IO error creating new file", e);
      }
    }
  }

  /**
   * Persists the XML document as a file having the relativePath under the file system for the publication Id.
   * 
   * @param itemMetaDocument
   *          the document to be written
   * @param publicationId
   *          the publication Id
   * @param relativePath
   *          the relative path of the newly created file
   * 
   * @throws StorageException
   *           can be thrown when there are ways in which this operation can fail
   */
  protected void persist(Document itemMetaDocument, int publicationId, String relativePath) throws StorageException {
    File storageRoot = getStorageLocation(publicationId);

    if (this.entityManager == null) {
      File destination = new File(storageRoot, relativePath);
      try {
        FileUtils.writeDocument(itemMetaDocument, destination);
      } catch (FileNotFoundException e) {
        throw new StorageException("Unable to write the item metadata to the storage location: " + storageRoot, e);
      } catch (UnsupportedEncodingException e) {
        throw new StorageException("The system has no support for UTF-8 character encoding", e);
      } catch (IOException e) {
        throw new StorageException("Unable to persist item metadata, error while writing", e);
      }
    } else {
      try {
        entityManager.persist(itemMetaDocument, storageRoot, relativePath);
      } catch (IOException e) {
        throw new StorageException("Unable to write the item metadata", e);
      }
    }
  }

  /**
   * Persists the string as a file having the relativePath under the file system for the publication Id.
   * 
   * @param inputContent
   *          the string from which the content will be read
   * @param publicationId
   *          the publication Id
   * @param relativePath
   *          the relative path of the newly created file
   * 
   * @throws StorageException
   *           can be thrown when there are ways in which this operation can fail
   */
  protected void persist(String inputContent, int publicationId, String relativePath) throws StorageException {
    File storageRoot = getStorageLocation(publicationId);

    if (this.entityManager == null) {
      File destination = new File(storageRoot, relativePath);
      try {
        // getBytes() without a charset uses the platform default, so the stored bytes can differ
        // between machines. persistUTF8File always writes UTF-8.
        FileUtils.writeBytes(destination.toPath(), inputContent.getBytes());
      } catch (IOException e) {
        throw new StorageException("IO error writing to file " + destination.getAbsolutePath(), e);
      }
    } else {
      try {
        entityManager.persist(inputContent, storageRoot, relativePath);
      } catch (IOException e) {
        throw new StorageException("IO error writing to file", e);
      }
    }
  }

  /**
   * Persists the string as a file having the relativePath under the file system for the publication Id with UTF-8 encoding
   * 
   * @param inputContent
   *          the string from which the content will be read
   * @param publicationId
   *          the publication Id
   * @param relativePath
   *          the relative path of the newly created file
   * 
   * @throws StorageException
   *           can be thrown when there are ways in which this operation can fail
   */
  protected void persistUTF8File(String inputContent, int publicationId, String relativePath) throws StorageException {
    File storageRoot = getStorageLocation(publicationId);

    if (this.entityManager == null) {
      File destination = new File(storageRoot, relativePath);
      try {
        FileUtils.writeBytes(destination.toPath(), inputContent.getBytes(StandardCharsets.UTF_8));
      } catch (IOException e) {
        throw new StorageException("IO error writing to UTF8 file " + destination.getAbsolutePath(), e);
      }
    } else {
      try {
        entityManager.persistUTF8File(inputContent, storageRoot, relativePath);
      } catch (IOException e) {
        throw new StorageException("IO error writing to file", e);
      }
    }
  }

  /**
   * Persists the byte array as a file having the relativePath under the file system for the publication Id.
   * 
   * @param inputContent
   *          the byte array from which the content will be read
   * @param publicationId
   *          the publication Id
   * @param relativePath
   *          the relative path of the newly created file
   * 
   * @throws StorageException
   *           can be thrown when there are ways in which this operation can fail
   */
  protected void persist(byte[] inputContent, int publicationId, String relativePath) throws StorageException {
    // Wrapping the array sends it down the stream path, which also creates missing parent
    // directories.
    persist(new ByteArrayInputStream(inputContent), publicationId, relativePath);
  }

  /**
   * Removes an entity from the storage. The <strong>relativePath</strong> of the entity is computed from the given parameters.
   * 
   * @param publicationId
   *          the internal Id of the publication
   * @param relativePath
   *          the relativehPath computed based on the supplied parameters
   * @throws StorageException
   *           can be thrown if:
   *           <ul>
   *           <li>the file could not be deleted</li>
   *           </ul>
   */
  protected void remove(int publicationId, String relativePath) throws StorageException {
    File storageRoot = getStorageLocation(publicationId);

    if (this.entityManager == null) {
      File removedFile = new File(storageRoot, relativePath);
      // A file that is already absent is not an error; the call simply does nothing.
      if (removedFile.exists()) {
        FileUtils.removeFile(removedFile, true);
        // The result of removeFile is not used; only this existence check decides whether the
        // removal failed.
        if (removedFile.exists()) {
          throw new StorageException("Could not remove file " + removedFile.getAbsolutePath());
        }
        // after deletion, clean up empty directories
        FileUtils.removeEmptySubFolders(storageRoot.toPath());
      }
    } else {
      // No existence check is made on this path; the entity manager alone decides what removal
      // means.
      this.entityManager.remove(storageRoot, relativePath);
    }
  }

  /**
   * Without an entity manager the given file is returned unchanged.
   */
  protected File merge(File realFile, String relativePath) {
    if (this.entityManager == null) {
      return realFile;
    } else {
      return this.entityManager.merge(realFile, relativePath);
    }
  }

}
