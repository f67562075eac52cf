/*
 * Builds and hands out filesystem-backed data access objects, both shared ones and ones bound to a
 * transaction. configure must run before configureBundle, because the bundle step passes the
 * storage root and default flag read from configuration into each DAO constructor. Shared DAOs sit
 * in one map keyed by type mapping. Inside a transaction, a fresh instance of the same class is
 * built around that transaction's FSEntityManager and memorized under the transaction ID.
 * startTransaction, commitTransaction and rollbackTransaction drive that entity manager, and
 * commit or rollback then drop both the entity manager and the cached DAOs for that ID.
 */
package com.telmerex.storage.filesystem;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.ConfigurationItem;
import com.telmerex.storage.TimeoutAwareDAOFactory;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.util.ReflectionUtil;
import com.telmerex.util.TelmerexReflectionException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("FSDAOFactory")
@Scope("prototype")
public class FSDAOFactory implements TimeoutAwareDAOFactory {
  private static final Logger LOG = LoggerFactory.getLogger(FSDAOFactory.class); //$NON-NLS-1$

  /**
   * Shared DAOs keyed by type mapping, filled by configureBundle; besides serving
   * non-transactional calls, each one's concrete class is the template for its transactional
   * instances.
   */
  private Map<String, FSBaseDAO> mappedDAOs;
  private String storageId;
  /**
   * Root folder taken from the Path attribute of the Root child in configure, and handed to every
   * DAO this factory builds.
   */
  private File storageLocation;
  /**
   * Passed to each FSEntityManager; an empty value there falls back to the JVM temp directory.
   */
  private String tempFileSystemTransactionLocation;
  private boolean isDefault;
  /**
   * One entity manager per transaction ID, created on first use; lookup and cleanup lock on this
   * map itself.
   */
  private Map<String, FSEntityManager> entityManagerTransaction;
  /**
   * Per transaction ID, the DAOs already built for each type mapping, so repeated requests in one
   * transaction return the same instance sharing one entity manager.
   */
  private Map<String, Map<String, FSBaseDAO>> loadedTransactionDAOs;

  /**
   * isDefault stays false until configure reads the defaultFilesystem attribute.
   */
  public FSDAOFactory(String storageId, String tempFileSystemTransactionLocation) {
    this.isDefault = false;
    this.mappedDAOs = new HashMap<String, FSBaseDAO>();
    this.entityManagerTransaction = new HashMap<String, FSEntityManager>();
    this.loadedTransactionDAOs = new HashMap<String, Map<String, FSBaseDAO>>();
    this.storageId = storageId;
    this.tempFileSystemTransactionLocation = tempFileSystemTransactionLocation;
  }

  public String getStorageId() {
    return this.storageId;
  }

  public void configure(Configuration configuration) throws ConfigurationException {
    Configuration rootConfiguration = configuration.getChild("Root"); //$NON-NLS-1$
    // Boolean.valueOf gives true only for "true" in any letter case; a missing attribute falls
    // back to "false".
    isDefault = Boolean.valueOf(configuration.getAttribute("defaultFilesystem", "false")); //$NON-NLS-1$ //$NON-NLS-2$
    // A missing Root child, or a Root without Path, fails configuration; there is no fallback
    // location.
    if (rootConfiguration != null && rootConfiguration.hasAttribute("Path")) { //$NON-NLS-1$
      storageLocation = new File(rootConfiguration.getAttribute("Path")); //$NON-NLS-1$
    } else {
      throw new ConfigurationException("Unable to configure filesystem storage provider with storageId " + storageId + ", no path was specified"); //$NON-NLS-1$ //$NON-NLS-2$
    }
  }

  /**
   * For each StorageDAO child of the filesystem bundle, instantiates the named class with
   * (storageId, typeMapping, storageLocation) and registers it under typeMapping. A repeated
   * typeMapping replaces the earlier entry. A class that fails to load is logged and skipped, so
   * the rest still register, and a later request for that mapping fails with "No Data Access
   * Object".
   */
  public void configureBundle(Configuration storageDAOBundleConfiguration) throws ConfigurationException {
    Configuration filesystemStorageDAOBundle = ConfigurationHelper.getConfiguration(storageDAOBundleConfiguration,
                                                                                    ConfigurationItem.STORAGE_DAO_BUNDLE_FILESYSTEM);
    for (Configuration storageDAO : filesystemStorageDAOBundle.getChildrenByName("StorageDAO")) { //$NON-NLS-1$
      String storageDAOName = storageDAO.getAttribute("typeMapping"); //$NON-NLS-1$
      String storageDAOClass = storageDAO.getAttribute("class"); //$NON-NLS-1$
      try {
        FSBaseDAO fsDAO = (FSBaseDAO) ReflectionUtil.loadClassInstance(storageDAOClass, FSBaseDAO.class, new Object[] {
                                                                        storageId,
                                                                        storageDAOName, storageLocation });
        fsDAO.setDefault(isDefault);
        mappedDAOs.put(storageDAOName, fsDAO);
      } catch (TelmerexReflectionException e) {
        LOG.error("Unable to load the filesytem based binding: " + e.getMessage()); //$NON-NLS-1$
      }
    }
  }

  /**
   * The whole lookup holds the loadedTransactionDAOs lock, and getEntityManagerForTransaction
   * takes the entityManagerTransaction lock inside it, so the locks nest in that order only.
   */
  public BaseDAO getDAOForTypeMappingInTransaction(String typeMapping,
                                                   String transactionId) throws StorageException {
    // seek for memorized loaded transaction DAOs
    synchronized (loadedTransactionDAOs) {
      if (loadedTransactionDAOs.containsKey(transactionId) && loadedTransactionDAOs.get(transactionId)
                                                                                   .containsKey(typeMapping)) {
        return loadedTransactionDAOs.get(transactionId).get(typeMapping);
      }
      // Asking for a DAO registers the transaction's entity manager even if startTransaction was
      // never called; only startTransaction creates its temp folder.
      FSEntityManager em = getEntityManagerForTransaction(transactionId);
      if (!loadedTransactionDAOs.containsKey(transactionId)) {
        loadedTransactionDAOs.put(transactionId, new HashMap<String, FSBaseDAO>());
      }
      Map<String, FSBaseDAO> loadedDAOs = loadedTransactionDAOs.get(transactionId);

      // This check runs after the entity manager and the empty per-transaction map are registered,
      // so an unknown mapping still leaves those entries until commit or rollback cleans up.
      if (!mappedDAOs.containsKey(typeMapping)) {
        throw new StorageException("No Data Access Object for " + typeMapping);
      }

      // The shared DAO's concrete class is reused, so each bundled class needs a constructor
      // matching paramTypes as well as the three-argument one used by configureBundle.
      String daoName = mappedDAOs.get(typeMapping).getClass().getName();
      Class<?>[] paramTypes = new Class<?>[] { String.class, String.class, File.class, FSEntityManager.class };
      try {
        FSBaseDAO dao = (FSBaseDAO) ReflectionUtil.loadClassInstanceWithTypes(daoName,
                                                                              FSBaseDAO.class,
                                                                              paramTypes,
                                                                              new Object[] {
                                                                              storageId, typeMapping,
                                                                              storageLocation,
                                                                              em });
        dao.setDefault(isDefault);
        LOG.debug("Loaded DAO with type: {} inside transaction: {}", daoName, transactionId);
        // memorize DAO
        loadedDAOs.put(typeMapping, dao);
        return dao;
      } catch (TelmerexReflectionException e) {
        throw new StorageException("Unable to load the file system based binding within a transaction.", e);
      }
    }
  }

  /**
   * Creates or reuses the entity manager for this ID and has it create its temp folder.
   */
  public void startTransaction(String transactionId) throws StorageException {
    FSEntityManager em = getEntityManagerForTransaction(transactionId);
    em.startTransaction();
  }

  /**
   * Cleanup runs in finally, so the transaction is forgotten whether commit succeeds or throws;
   * committing the same ID again only logs a warning.
   */
  public void commitTransaction(String transactionId) throws StorageException {
    if (entityManagerTransaction.containsKey(transactionId)) {
      FSEntityManager em = entityManagerTransaction.get(transactionId);
      try {
        em.commit();
      } catch (IOException e) {
        throw new StorageException("Exception occured while trying to commit transaction " //$NON-NLS-1$
                                   + transactionId, e);
      } finally {
        cleanupTransaction(transactionId);
      }
    } else {
      LOG.warn("Tried to commit transaction {} but it was not active anymore!!!", transactionId); //$NON-NLS-1$
    }
  }

  /**
   * An ID with no entity manager returns without doing anything; otherwise cleanup runs even if
   * the rollback throws.
   */
  public void rollbackTransaction(String transactionId) throws StorageException {
    if (entityManagerTransaction.containsKey(transactionId)) {
      FSEntityManager em = entityManagerTransaction.get(transactionId);
      try {
        em.rollback();
      } catch (IOException e) {
        throw new StorageException("Error during rollback.", e); //$NON-NLS-1$
      } finally {
        cleanupTransaction(transactionId);
      }
    }
  }

  /**
   * The two locks are taken one after another, never nested.
   */
  private void cleanupTransaction(String transactionId) {
    synchronized (entityManagerTransaction) {
      entityManagerTransaction.remove(transactionId);
    }
    synchronized (loadedTransactionDAOs) {
      loadedTransactionDAOs.remove(transactionId);
    }
  }

  /**
   * Returns the shared DAO built by configureBundle, which is not tied to any transaction.
   */
  public BaseDAO getDAOForTypeMapping(String typeMapping) throws StorageException {
    if (mappedDAOs.containsKey(typeMapping)) {
      return mappedDAOs.get(typeMapping);
    } else {
      throw new StorageException("No Data Access Object for " + typeMapping);
    }
  }

  /**
   * Get-or-create under the map's lock, so two threads using the same ID share one entity manager.
   */
  private FSEntityManager getEntityManagerForTransaction(String transactionId) throws StorageException {
    FSEntityManager em;
    synchronized (entityManagerTransaction) {
      if (!entityManagerTransaction.containsKey(transactionId)) {
        em = new FSEntityManager(transactionId, this.storageId, tempFileSystemTransactionLocation);
        entityManagerTransaction.put(transactionId, em);
      } else {
        em = entityManagerTransaction.get(transactionId);
      }
    }
    return em;
  }

  /**
   * Rolls back every transaction still registered; a failed rollback is logged and the loop goes
   * on to the next one. The configured map, ID and location are then cleared.
   */
  @Override
  public void shutdownFactory() {
    // iterate over a copy, rolling back removes the transaction from the map
    for (String activeTransactionId : new ArrayList<String>(entityManagerTransaction.keySet())) {
      try {
        rollbackTransaction(activeTransactionId);
      } catch (StorageException e) {
        LOG.error("Unable to rollback active transaction", e); //$NON-NLS-1$
      }
    }
    mappedDAOs = null;
    storageId = null;
    storageLocation = null;
  }

  /**
   * Unlike rollbackTransaction, this does not call cleanupTransaction, so the entity manager and
   * cached DAOs stay registered under the ID.
   */
  @Override
  public void rollbackTimedOutTransaction(String transactionId) throws StorageException {
    if (entityManagerTransaction.containsKey(transactionId)) {
      FSEntityManager em = entityManagerTransaction.get(transactionId);
      try {
        em.rollback();
      } catch (IOException e) {
        throw new StorageException("Error during rollback.", e); //$NON-NLS-1$
      }
    }    
  }

}
