/*
 * Meets the PublicationDAO contract for filesystem storage without storing anything: every method
 * logs the same warning that publications are not supported on the file system. Finders return an
 * empty list, findById returns null, and remove and store change nothing. Both constructors exist
 * so the factory can build this class both as a shared DAO and inside a transaction.
 */
package com.telmerex.storage.filesystem;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.Publication;
import com.telmerex.storage.dao.PublicationDAO;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSPublicationDAO extends FSBaseDAO implements PublicationDAO {
  private static final Logger LOG = LoggerFactory.getLogger(FSPublicationDAO.class);

  /**
   * Used for transactional instances; the entity manager goes to FSBaseDAO even though no method
   * here reads or writes files.
   */
  public FSPublicationDAO(String storageId, String storageName, File storageLocation, FSEntityManager entityManager) {
    super(storageId, storageName, storageLocation, entityManager);
  }

  /**
   * Used by the factory's bundle setup for the shared instance.
   */
  public FSPublicationDAO(String storageId, String storageName, File storageLocation) {
    super(storageId, storageName, storageLocation);
  }

  @Override
  public List<Publication> findAll() throws StorageException {
    LOG.warn("PublicationDAO is set to File System, which is not supported. Check your bindings settings and/or license file or remove PublicationDeploy module from deployer configuration.");
    return Collections.emptyList();
  }

  @Override
  public Publication findById(int publicationId) throws StorageException {
    LOG.warn("PublicationDAO is set to File System, which is not supported. Check your bindings settings and/or license file or remove PublicationDeploy module from deployer configuration.");
    return null;
  }

  @Override
  public List<Publication> findByKey(String key) throws StorageException {
    LOG.warn("PublicationDAO is set to File System, which is not supported. Check your bindings settings and/or license file or remove PublicationDeploy module from deployer configuration.");
    return Collections.emptyList();
  }

  @Override
  public List<Publication> findByMultimediaPath(String multimediaPath) throws StorageException {
    LOG.warn("PublicationDAO is set to File System, which is not supported. Check your bindings settings and/or license file or remove PublicationDeploy module from deployer configuration.");
    return Collections.emptyList();
  }

  @Override
  public List<Publication> findByMultimediaUrl(String multimediaUrl) throws StorageException {
    LOG.warn("PublicationDAO is set to File System, which is not supported. Check your bindings settings and/or license file or remove PublicationDeploy module from deployer configuration.");
    return Collections.emptyList();
  }

  @Override
  public List<Publication> findByPublicationPath(String publicationPath) throws StorageException {
    LOG.warn("PublicationDAO is set to File System, which is not supported. Check your bindings settings and/or license file or remove PublicationDeploy module from deployer configuration.");
    return Collections.emptyList();
  }

  @Override
  public List<Publication> findByPublicationUrl(String publicationUrl) throws StorageException {
    LOG.warn("PublicationDAO is set to File System, which is not supported. Check your bindings settings and/or license file or remove PublicationDeploy module from deployer configuration.");
    return Collections.emptyList();
  }

  @Override
  public List<Publication> findByTitle(String title) throws StorageException {
    LOG.warn("PublicationDAO is set to File System, which is not supported. Check your bindings settings and/or license file or remove PublicationDeploy module from deployer configuration.");
    return Collections.emptyList();
  }

  @Override
  public List<Publication> findByProperty(String propertyName, String propertyValue) throws StorageException {
    LOG.warn("PublicationDAO is set to File System, which is not supported. Check your bindings settings and/or license file or remove PublicationDeploy module from deployer configuration.");
    return Collections.emptyList();
  }

  @Override
  public void remove(Publication publication) throws StorageException {
    LOG.warn("PublicationDAO is set to File System, which is not supported. Check your bindings settings and/or license file or remove PublicationDeploy module from deployer configuration.");
  }

  @Override
  public void remove(int publicationId) throws StorageException {
    LOG.warn("PublicationDAO is set to File System, which is not supported. Check your bindings settings and/or license file or remove PublicationDeploy module from deployer configuration.");
  }

  @Override
  public void store(Publication publication) throws StorageException {
    LOG.warn("PublicationDAO is set to File System, which is not supported. Check your bindings settings and/or license file or remove PublicationDeploy module from deployer configuration.");
  }
}
