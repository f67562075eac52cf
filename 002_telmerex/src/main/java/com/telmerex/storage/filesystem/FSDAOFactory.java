/*
 * Supplies filesystem-backed DAOs for each configured type mapping. It keeps two kinds: one shared
 * instance per mapping, built in configureBundle, and separate instances built per transaction
 * that write through an FSEntityManager. configure must run before configureBundle, because the
 * shared DAOs take the storageLocation and isDefault values that configure reads. Each transaction
 * id gets one entity manager, created lazily, plus a cache of the DAOs loaded under that id.
 * Commit and rollback drop both, and shutdownFactory rolls back whatever is still open.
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

public class FSDAOFactory implements TimeoutAwareDAOFactory
{
  private Logger log = LoggerFactory.getLogger(FSDAOFactory.class);

  /**
   * Keyed by the typeMapping attribute; each value serves as the shared DAO and as the template
   * whose class is instantiated again inside transactions. A duplicate typeMapping replaces the
   * earlier entry.
   */
  private Map<String, FSBaseDAO> mappedDAOs = new HashMap<String, FSBaseDAO>();

  private String storageId;
  
  private File storageLocation;
  
  /**
   * Handed unchanged to every FSEntityManager, which falls back to java.io.tmpdir when it is
   * empty.
   */
  private String tempFileSystemTransactionLocation;
  
  /**
   * Set by configure and copied onto every DAO this factory creates after that point.
   */
  private boolean isDefault = false;

  /**
   * Transaction id to its single entity manager; access is guarded by synchronizing on this map
   * itself.
   */
  private Map<String, FSEntityManager> entityManagerTransaction = new HashMap<String, FSEntityManager>();
  
  /**
   * Transaction id to a map of typeMapping to DAO, so repeated lookups in one transaction return
   * the same DAO instance.
   */
  private Map<String, Map<String, FSBaseDAO>> loadedTransactionDAOs = new HashMap<String, Map<String, FSBaseDAO>>();
  
  public FSDAOFactory(String storageId, String tempFileSystemTransactionLocation)
  {
    this.storageId = storageId;
    this.tempFileSystemTransactionLocation = tempFileSystemTransactionLocation;
  }

  @Override
  public String getStorageId()
  {
    return storageId;
  }
  
  @Override
  public void configure(Configuration configuration) throws ConfigurationException
  {
    Configuration rootConfiguration = configuration.getChild("Root");
    // Boolean.valueOf gives true only for "true" in any letter case; a missing attribute defaults
    // to "false".
    isDefault = Boolean.valueOf(configuration.getAttribute("defaultFilesystem", "false"));   
    // Both a Root child and its Path attribute are required; without them control falls through to
    // the exception below.
    if (rootConfiguration != null && rootConfiguration.hasAttribute("Path"))
    {
      storageLocation = new File(rootConfiguration.getAttribute("Path"));
      return;
    }   
    throw new ConfigurationException("Unable to configure filesystem storage provider with storageId " + storageId + ", no path was specified");
  }

  @Override
  public void configureBundle(Configuration storageDAOBundleConfiguration) throws ConfigurationException
  {
    Configuration filesystemStorageDAOBundle = ConfigurationHelper.getConfiguration(storageDAOBundleConfiguration, ConfigurationItem.STORAGE_DAO_BUNDLE_FILESYSTEM);
    for (Configuration storageDAO : filesystemStorageDAOBundle.getChildrenByName("StorageDAO"))
    {
      String storageDAOName = storageDAO.getAttribute("typeMapping");
      String storageDAOClass = storageDAO.getAttribute("class");

      try
      {
        // Uses the three-argument constructor (storageId, typeMapping, storageLocation). A class
        // that fails to load is only logged and skipped, so its mapping stays absent and later
        // lookups for it throw StorageException.
        FSBaseDAO fsDAO = ReflectionUtil.loadClassInstance(storageDAOClass, FSBaseDAO.class,  new Object[]{storageId, storageDAOName, storageLocation});
        fsDAO.setDefault(isDefault);
        
        mappedDAOs.put(storageDAOName, fsDAO);
      }
      catch (TelmerexReflectionException e)
      {
        log.error("Unable to load the filesytem based binding: " + e.getMessage());
      }
    }
  }

  @Override
  public BaseDAO getDAOForTypeMappingInTransaction(String typeMapping, String transactionId) throws StorageException
  {
    // The whole check-then-create runs under this lock, so two callers in the same transaction
    // cannot build two DAOs for one mapping.
    synchronized(loadedTransactionDAOs)
    {
      if(loadedTransactionDAOs.containsKey(transactionId) && loadedTransactionDAOs.get(transactionId).containsKey(typeMapping))
      {
        return loadedTransactionDAOs.get(transactionId).get(typeMapping);
      }
      
      FSEntityManager em = getEntityManagerForTransaction(transactionId);
      
      if (!loadedTransactionDAOs.containsKey(transactionId))
      {
        loadedTransactionDAOs.put(transactionId, new HashMap<String, FSBaseDAO>());
      } 
      Map<String,FSBaseDAO> loadedDAOs = loadedTransactionDAOs.get(transactionId);  
     
      if (!mappedDAOs.containsKey(typeMapping))
      {
        throw new StorageException("No Data Access Object for " + typeMapping);
      }
      // Only the class name of the shared DAO is reused; a fresh instance is built so that its
      // writes go through this transaction's entity manager.
      String daoName = mappedDAOs.get(typeMapping).getClass().getName();
      
      // These types must match the DAO class's four-argument constructor exactly, or reflection
      // fails and a StorageException is thrown.
      Class<?>[] paramTypes = {String.class, String.class, File.class, FSEntityManager.class};
      try
      {
        FSBaseDAO dao = ReflectionUtil.loadClassInstanceWithTypes(daoName, FSBaseDAO.class, paramTypes, new Object[]{storageId, typeMapping, storageLocation, em});
        dao.setDefault(isDefault);
        
        log.debug("Loaded DAO with type: {} inside transaction: {}", daoName, transactionId);        
        loadedDAOs.put(typeMapping, dao);
        return dao;
      }
      catch (TelmerexReflectionException e)
      {
        throw new StorageException("Unable to load the filesytem based binding within a transaction.", e);
      }
    }
  }
  

  @Override
  public void startTransaction(String transactionId) throws StorageException
  {
    // Creates and registers the entity manager if this id has none yet; the manager then creates
    // its temporary folder.
    FSEntityManager em = getEntityManagerForTransaction(transactionId);
    em.startTransaction();
  }

  @Override
  public void commitTransaction(String transactionId) throws StorageException
  {
    if(entityManagerTransaction.containsKey(transactionId))
    {
      FSEntityManager em = entityManagerTransaction.get(transactionId);
      try
      {
        // FSEntityManager.commit already restores files from its rollback copies before rethrowing
        // an IOException.
        em.commit();
      }
      catch (IOException e)
      {
        throw new StorageException("Exception occured while trying to commit transaction " + transactionId, e);
      }
      finally
      {
        // The caches are dropped whether the commit succeeds or fails, so a later commit with the
        // same id only logs a warning.
        cleanupTransaction(transactionId);
      }
    }
    else
    {
      // this should not happen, unless the transaction has been committed or rolled back.
      log.warn("Tried to commit transaction {} but it was not active anymore!!!", transactionId);
    }
    
  }

  @Override
  public void rollbackTransaction(String transactionId) throws StorageException
  {
    // An unknown or already finished id is ignored without a log message.
    if(entityManagerTransaction.containsKey(transactionId))
    {
      FSEntityManager em = entityManagerTransaction.get(transactionId);
      try
      {
        em.rollback();
      }
      catch (IOException e)
      {
        throw new StorageException("Error during rollback.", e);
      }
      finally
      {
        cleanupTransaction(transactionId);
      }
    }
  }

 
  private void cleanupTransaction(String transactionId)
  {
    synchronized(entityManagerTransaction)
    {
      entityManagerTransaction.remove(transactionId);      
    }
    synchronized(loadedTransactionDAOs)
    {
      loadedTransactionDAOs.remove(transactionId);      
    }
  }

  @Override
  public BaseDAO getDAOForTypeMapping(String typeMapping) throws StorageException
  {
    // Returns the shared non-transactional instance, not one bound to any transaction.
    if (mappedDAOs.containsKey(typeMapping))
    {
      return mappedDAOs.get(typeMapping);
    }
    throw new StorageException("No Data Access Object for " + typeMapping);
  }

  private FSEntityManager getEntityManagerForTransaction(String transactionId)throws StorageException
  {
    synchronized(entityManagerTransaction)
    {
      FSEntityManager em;
      if(!entityManagerTransaction.containsKey(transactionId))
      {
         em = new FSEntityManager(transactionId, storageId, tempFileSystemTransactionLocation);
         entityManagerTransaction.put(transactionId, em);  
      }
      else
      {
        em = entityManagerTransaction.get(transactionId);
      }
      return em;
    }
  }

  @Override
  public void shutdownFactory()
  {
    // Rollback any active transactions we still have
    // Otherwise we may leave files in a partially committed state
    for(String activeTransactionId:new ArrayList<String>(entityManagerTransaction.keySet()))
    {
      try
      {
        rollbackTransaction(activeTransactionId);
      }
      catch(StorageException e)
      {
        log.error("Unable to rollback active transaction", e);
      }
    }
    
    mappedDAOs = null;
    storageId = null;
    storageLocation = null;
  }


  @Override
  public void rollbackTimedOutTransaction(String transactionId) throws StorageException
  {
    // After this rollback the entity manager and the DAO cache stay registered under the id; only
    // commitTransaction and rollbackTransaction remove them.
    if(entityManagerTransaction.containsKey(transactionId))
    {
      FSEntityManager em = entityManagerTransaction.get(transactionId);
      try
      {
        em.rollback();
      }
      catch (IOException e)
      {
        throw new StorageException("Error during rollback.", e);
      }
    }    
  }

}
