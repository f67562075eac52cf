/*
 * Keeps binary metadata in two stores: one item record per binary through ItemDAO under
 * BINARY_META, and variant records through BinaryVariantDAO. DAOs come from StorageManagerFactory
 * for the publication and the calling thread's transaction id from LocalThreadTransaction. The
 * single-argument findByURL uses the default DAO instead, as it has no publication. Writes touch
 * both stores, while remove deletes one variant and drops the item record only when no variants
 * remain. configure ignores its settings.
 */
package com.telmerex.broker.binaries.meta;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.meta.BinaryMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BinaryVariantDAO;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.util.TCDURI;

import java.util.Collection;

/**
 * BinaryMetaHomeBaseLegacy is the parent class for legacy BinaryMetaHome objects,
 * storing binary metadata through the ItemDAO and BinaryVariantDAO.
 */
@Deprecated
class BinaryMetaHomeBaseLegacy implements BinaryMetaHome, Configurable
{

	// Configurable implementation
	public void configure(Configuration componentSettings)
					throws ConfigurationException
	{
	}

	/*
	 * @see BinaryMetaHome#findByPrimaryKey
	 */
	public BinaryMeta findByPrimaryKey(TCDURI uri) throws StorageException
	{
    BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO)StorageManagerFactory.getDAOForTransaction(uri.getPublicationId(), StorageTypeMapping.BINARY_VARIANT, LocalThreadTransaction.getTransactionId());
    // The variant id carried in the URI selects a single variant record, which is mapped to one
    // BinaryMeta.
    return MapperFactory.mapBinaryMeta(binaryVariantDAO.findByPrimaryKey(uri.getPublicationId(), (int)uri.getItemId(), uri.getVariantId()));
	}

	/*
	 * @see BinaryMetaHome#findVariantsByPrimaryKey
	 */
	public Collection<BinaryMeta> findVariantsByPrimaryKey(TCDURI uri)
					throws StorageException
	{
    BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO)StorageManagerFactory.getDAOForTransaction(uri.getPublicationId(), StorageTypeMapping.BINARY_VARIANT, LocalThreadTransaction.getTransactionId());
    // The same DAO lookup without a variant id returns every variant of the item, mapped to a
    // collection.
    return MapperFactory.mapBinaryMetas(binaryVariantDAO.findByPrimaryKey(uri.getPublicationId(), (int)uri.getItemId()));
	}

	/*
	 * @see BinaryMetaHome#findAll
	 */
	public Collection<BinaryMeta> findAll(int publicationId) throws StorageException
	{
    BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO)StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.BINARY_VARIANT, LocalThreadTransaction.getTransactionId());
    return MapperFactory.mapBinaryMetas(binaryVariantDAO.findAll(publicationId));
	}

	/*
	 * @see BinaryMetaHome#findAllVariants
	 */
	public Collection<BinaryMeta> findAllVariants(int publicationId, String variantId)
					throws StorageException
	{
    BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO)StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.BINARY_VARIANT, LocalThreadTransaction.getTransactionId());
    return MapperFactory.mapBinaryMetas(binaryVariantDAO.findAllVariants(publicationId, variantId));
	}

	/*
	 * @see BinaryMetaHome#findByURL
	 */
	public Collection<BinaryMeta> findByURL(String urlPath) throws StorageException
	{
    // With no publication id there is no per-publication DAO to pick, so the default DAO is used
    // and the thread's transaction id is not passed.
    BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO)StorageManagerFactory.getDefaultDAO(StorageTypeMapping.BINARY_VARIANT);
    return MapperFactory.mapBinaryMetas(binaryVariantDAO.findByURL(urlPath));
	}
  
  /*
   * @see BinaryMetaHome#findByURL
   */
  public BinaryMeta findByURL(int publicationId, String urlPath) throws StorageException
  {
    BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO)StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.BINARY_VARIANT, LocalThreadTransaction.getTransactionId());
    return MapperFactory.mapBinaryMeta(binaryVariantDAO.findByURL(publicationId, urlPath));
  }

	/*
	 * @see BinaryMetaHome#remove
	 */
	public void remove(TCDURI uri) throws StorageException
	{
    BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO)StorageManagerFactory.getDAOForTransaction(uri.getPublicationId(), StorageTypeMapping.BINARY_VARIANT, LocalThreadTransaction.getTransactionId());
    // The variant must be deleted before the recount below, or it would still be counted and the
    // item record would never be dropped.
    binaryVariantDAO.remove(uri.getPublicationId(), (int)uri.getItemId(), uri.getVariantId());
    Collection<?> variants = binaryVariantDAO.findByPrimaryKey(uri.getPublicationId(), (int)uri.getItemId());
    // Example: with variants "a" and "b", removing "a" leaves "b", so the item stays; a later
    // removal of "b" finds none, and the item record goes too.
    if(variants == null || variants.isEmpty())
    {
      ItemDAO itemDAO = (ItemDAO)StorageManagerFactory.getDAOForTransaction(uri.getPublicationId(), StorageTypeMapping.BINARY_META, LocalThreadTransaction.getTransactionId());
      itemDAO.removeBinary(uri.getPublicationId(), (int)uri.getItemId());
    }
	}

	/*
	 * @see BinaryMetaHome#create
	 */
	public void create(BinaryMeta binaryMeta) throws StorageException
	{
	  ItemDAO itemDAO = (ItemDAO)StorageManagerFactory.getDAOForTransaction(binaryMeta.getPublicationId(), StorageTypeMapping.BINARY_META, LocalThreadTransaction.getTransactionId());
	  // The item record is stored only if none exists yet, so adding a second variant to a known
	  // binary leaves its item record untouched.
	  if (itemDAO.findBinaryByPrimaryKey(binaryMeta.getPublicationId(), (int)binaryMeta.getId()) == null) {	  
	    itemDAO.store(MapperFactory.mapBinaryMeta(binaryMeta));
	  }
    
    BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO)StorageManagerFactory.getDAOForTransaction(binaryMeta.getPublicationId(), StorageTypeMapping.BINARY_VARIANT, LocalThreadTransaction.getTransactionId());
    // The variant record is stored whether or not the item record already existed.
    binaryVariantDAO.store(MapperFactory.mapBinaryVariant(binaryMeta));
	}

	/*
	 * @see BinaryMetaHome#update
	 */
	public void update(BinaryMeta binaryMeta) throws StorageException
	{
	  ItemDAO itemDAO = (ItemDAO)StorageManagerFactory.getDAOForTransaction(binaryMeta.getPublicationId(), StorageTypeMapping.BINARY_META, LocalThreadTransaction.getTransactionId());
    BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO)StorageManagerFactory.getDAOForTransaction(binaryMeta.getPublicationId(), StorageTypeMapping.BINARY_VARIANT, LocalThreadTransaction.getTransactionId());
    // Unlike create, the item record is written unconditionally, so its fields are overwritten
    // with this BinaryMeta's values.
    itemDAO.store(MapperFactory.mapBinaryMeta(binaryMeta));
    binaryVariantDAO.store(MapperFactory.mapBinaryVariant(binaryMeta));
	}

	/*
	 * @see BinaryMetaHome#store
	 */
	public void store(BinaryMeta binaryMeta) throws StorageException
	{
    ItemDAO itemDAO = (ItemDAO)StorageManagerFactory.getDAOForTransaction(binaryMeta.getPublicationId(), StorageTypeMapping.BINARY_META, LocalThreadTransaction.getTransactionId());
    // Performs the same two writes as update, item record first and then the variant record.
    itemDAO.store(MapperFactory.mapBinaryMeta(binaryMeta));
    BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO)StorageManagerFactory.getDAOForTransaction(binaryMeta.getPublicationId(), StorageTypeMapping.BINARY_VARIANT, LocalThreadTransaction.getTransactionId());
    binaryVariantDAO.store(MapperFactory.mapBinaryVariant(binaryMeta));
	}
}
