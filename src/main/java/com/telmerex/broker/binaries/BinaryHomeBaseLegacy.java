/*
 * Creates, reads, updates and removes binary content by passing each call to a BinaryContentDAO.
 * Every method fetches that DAO anew from StorageManagerFactory, keyed by publication id and the
 * transaction id that LocalThreadTransaction holds for the calling thread. MapperFactory converts
 * BinaryData to the DAO's records on writes and back on reads, so the DAO's types never reach
 * callers.
 */
package com.telmerex.broker.binaries;

import com.telmerex.broker.StorageException;
import com.telmerex.data.BinaryData;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BinaryContentDAO;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.storage.services.LocalThreadTransaction;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the parent class for legacy BinaryHomes.
 * Binary data is stored using a BinaryContentDAO.
 */
@Deprecated
abstract class BinaryHomeBaseLegacy implements BinaryHome
{
  private static Logger log = LoggerFactory.getLogger(BinaryHomeBaseLegacy.class);

  /*
   * @see BinaryHome#create
   */
  public void create(BinaryData binary, String relativePath) throws StorageException
  {
    // The publication is taken from the binary itself, so the DAO chosen follows
    // binary.getPublicationId().
    BinaryContentDAO binaryContentDAO = (BinaryContentDAO)StorageManagerFactory.getDAOForTransaction(binary.getPublicationId(), StorageTypeMapping.BINARY_CONTENT, LocalThreadTransaction.getTransactionId());
    binaryContentDAO.create(MapperFactory.mapBinaryData(binary), relativePath);
    log.debug("created binary " + binary.getId());
  }

  /*
   * @see BinaryHome#findAll
   */
  public Collection<BinaryData> findAll(int publicationId) throws StorageException
  {
    BinaryContentDAO binaryContentDAO = (BinaryContentDAO)StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.BINARY_CONTENT, LocalThreadTransaction.getTransactionId());
    // The whole result collection of the DAO is mapped in a single MapperFactory call.
    return MapperFactory.mapBinaryContents(binaryContentDAO.findAll(publicationId));
  }

  /*
   * @see BinaryHome#findByPrimaryKey
   */
  public BinaryData findByPrimaryKey(int publicationId, int binaryId) throws StorageException
  {
    // Delegates with a null variant id; what a null variant matches is decided by the DAO.
    return findByPrimaryKey(publicationId, binaryId, null);
  }
  
  /*
   * @see BinaryHome#findByPrimaryKey
   */
  public BinaryData findByPrimaryKey(int publicationId, int binaryId, String variantId) throws StorageException
  {
    BinaryContentDAO binaryContentDAO = (BinaryContentDAO)StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.BINARY_CONTENT, LocalThreadTransaction.getTransactionId());
    return MapperFactory.mapBinaryContent(binaryContentDAO.findByPrimaryKey(publicationId, binaryId, variantId));
  }

  /*
   * @see BinaryHome#remove
   */
  public void remove(int publicationId, int binaryId, String relativePath) throws StorageException
  {
    // Like the lookup above, this passes a null variant id to the four-argument overload.
    remove(publicationId, binaryId, null, relativePath);
  }
  
  /*
   * @see BinaryHome#remove
   */
  public void remove(int publicationId, int binaryId, String variantId, String relativePath) throws StorageException
  {
    BinaryContentDAO binaryContentDAO = (BinaryContentDAO)StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.BINARY_CONTENT, LocalThreadTransaction.getTransactionId());
    binaryContentDAO.remove(publicationId, binaryId, variantId, relativePath);
    // Logging happens only after the DAO call returns; a StorageException from remove propagates
    // before this line.
    log.debug("removed binary " + binaryId);
  }

  /*
   * @see BinaryHome#update
   */
  public void update(BinaryData binary, String originalRelativePath, String newRelativePath) throws StorageException
  {
    BinaryContentDAO binaryContentDAO = (BinaryContentDAO)StorageManagerFactory.getDAOForTransaction(binary.getPublicationId(), StorageTypeMapping.BINARY_CONTENT, LocalThreadTransaction.getTransactionId());
    // Old and new relative paths go to the DAO in one call, so any change of location is handled
    // there, not here.
    binaryContentDAO.update(MapperFactory.mapBinaryData(binary), originalRelativePath, newRelativePath);
    log.debug("updated binary " + binary.getId());
  }
}
