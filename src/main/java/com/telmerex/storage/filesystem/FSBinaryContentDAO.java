/*
 * Stores binary contents as files under a publication's root. The path of each file is supplied by
 * the caller on write, and read from the binary variant metadata on lookup. Writes and deletes go
 * through the FSBaseDAO persist and remove methods. Reads first fetch the publication's
 * BinaryVariantDAO from StorageManagerFactory, which is cached per publication, then read each
 * variant's file from disk. A variant whose file is absent is treated as not found.
 */
package com.telmerex.storage.filesystem;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.BinaryContent;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BinaryContentDAO;
import com.telmerex.storage.dao.BinaryVariantDAO;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSBinaryContentDAO extends FSBaseDAO implements BinaryContentDAO {

  private static final Logger LOG = LoggerFactory.getLogger(FSBinaryContentDAO.class);
  /**
   * Caches the variant DAOs by publication id. Only non-null lookups are stored.
   */
  private final Map<Integer, BinaryVariantDAO> binaryVariantDAOs = new HashMap<>();

  public FSBinaryContentDAO(String storageId, String storageName, File storageLocation, FSEntityManager entityManager) {
    super(storageId, storageName, storageLocation, entityManager);
  }

  public FSBinaryContentDAO(String storageId, String storageName, File storageLocation) {
    super(storageId, storageName, storageLocation);
  }

  @Override
  public void create(BinaryContent binaryContent, String relativePath) throws StorageException {
    InputStream input = new ByteArrayInputStream(binaryContent.getContent());
    super.persist(input, binaryContent.getPublicationId(), relativePath);
  }

  @Override
  public void update(BinaryContent binaryContent, String originalRelativePath, String newRelativePath) throws StorageException {
    File documentRoot = getStorageLocation(binaryContent.getPublicationId());
    File updateBinaryFile = new File(documentRoot, newRelativePath);
    File oldBinary = new File(documentRoot, originalRelativePath);

    // File.equals compares the abstract paths, so moving to a new path deletes the old file before
    // writing the new one. When the path is unchanged, the removal is skipped and the write
    // replaces the content in place.
    if(!oldBinary.equals(updateBinaryFile)) {
      super.remove(binaryContent.getPublicationId(), originalRelativePath);

    }
    super.persist(new ByteArrayInputStream(binaryContent.getContent()), binaryContent.getPublicationId(), newRelativePath);
  }

  @Override
  public void remove(int publicationId, int binaryId, String variantId, String relativePath) throws StorageException {
    super.remove(publicationId, relativePath);
  }

  @Override
  public BinaryContent findByPrimaryKey(int publicationId, int binaryId, String variantId) throws StorageException {
    BinaryVariantDAO binaryMetaDAO = getBinaryVariantDAOForPublication(publicationId);
    if (binaryMetaDAO == null) {
      // Reads cannot resolve file paths without the variant metadata, so a missing metadata DAO is
      // an error rather than an empty result.
      throw new StorageException("No BinaryVariantDAO available for publication " + publicationId);
    }

    BinaryVariant binaryVariant = binaryMetaDAO.findByPrimaryKey(publicationId, binaryId, variantId);
    if (binaryVariant != null) {
      File documentRoot = getStorageLocation(publicationId);
      // The variant's stored path is relative to the same publication root that create and update
      // wrote under.
      File binaryFile = new File(documentRoot, binaryVariant.getPath());
      if (binaryFile.exists()) {
        try {
          byte[] contents = Files.readAllBytes(binaryFile.toPath());
          return new BinaryContent(getNamespaceId(), publicationId, binaryId, variantId, contents);
        } catch (IOException e) {
          throw new StorageException("Could not read from " + binaryFile.getAbsolutePath(), e);
        }
      }
    }
    // Returns null both when no variant matches the key and when the variant's file is not on
    // disk.
    return null;
  }

  @Override
  public Collection<BinaryContent> findAll(int publicationId) throws StorageException {
    BinaryVariantDAO binaryMetaDAO = getBinaryVariantDAOForPublication(publicationId);
    if (binaryMetaDAO == null) {
      throw new StorageException("No BinaryVariantDAO available for publication " + publicationId);
    }
    List<BinaryContent> retrieved = new ArrayList<>();
    // Only files that have a variant entry are returned. A file on disk without metadata is never
    // listed.
    List<BinaryVariant> binaryMetas = binaryMetaDAO.findAll(publicationId);
    for (BinaryVariant binaryMeta : binaryMetas) {
      File documentRoot = getStorageLocation(publicationId);
      File binaryFile = new File(documentRoot, binaryMeta.getPath());
      if (binaryFile.exists()) {
        try {
          byte[] contents = Files.readAllBytes(binaryFile.toPath());
          BinaryContent binaryContent = new BinaryContent(getNamespaceId(), publicationId, binaryMeta.getBinaryId(), binaryMeta.getVariantId(),
              contents);
          retrieved.add(binaryContent);
        } catch (IOException e) {
          // A single unreadable file aborts the whole call, and the contents already collected are
          // discarded.
          throw new StorageException("Could not read from " + binaryFile.getAbsolutePath(), e);
        }

      }
    }
    return retrieved;
  }

  // Looks up the binary variant DAO of the publication once and caches it
  private BinaryVariantDAO getBinaryVariantDAOForPublication(int publicationId) {
    BinaryVariantDAO alreadyFoundDAO = this.binaryVariantDAOs.get(publicationId);
    if (alreadyFoundDAO != null) {
      return alreadyFoundDAO;
    }

    try {
      // The factory picks the DAO by publication and storage type. The cast assumes it returns a
      // BinaryVariantDAO for that mapping.
      BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.BINARY_VARIANT);
      if (binaryVariantDAO != null) {
        this.binaryVariantDAOs.put(publicationId, binaryVariantDAO);
      }
      // A null result is returned without being cached, so the next call asks the factory again.
      return binaryVariantDAO;
    } catch (StorageException e) {
      LOG.error("Could not create required BinaryVariantDAO object for pulication " + publicationId, e);
    }

    // Reached only when the factory throws. The callers then turn this null into a
    // StorageException of their own.
    return null;
  }
  
  @Override
  public File getStorageLocation(int publicationId) {
    // Overrides only to make the method public and to drop the throws clause. The returned root is
    // the same pub<publicationId> or shared location that FSBaseDAO computes.
    return super.getStorageLocation(publicationId);
  }

}
