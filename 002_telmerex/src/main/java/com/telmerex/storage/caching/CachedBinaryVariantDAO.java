package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheElement;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.BinaryVariantDAO;
import com.telmerex.util.BinaryVariantUtils;
import com.telmerex.util.StringUtils;

import java.io.Serializable;
import java.util.List;

/**
 * Caching specific implementation for the management of {@link com.telmerex.storage.BinaryVariant} items. Wraps around the actual {@link com.telmerex.storage.dao.BinaryVariantDAO}
 * implementation that needs to be provided at construction.
 *
 */
public class CachedBinaryVariantDAO extends CachedBaseDAO implements BinaryVariantDAO {

  private final BinaryVariantDAO wrappedDAO;

  /**
   * This region holds both id-keyed and URL-keyed entries. Its name must match the string used in
   * invalidate and addDependency.
   */
  private Cache binaryMetaCache = CacheFactory.getInstance().getCache("com.telmerex.broker.binaries.meta.BinaryMeta");

  /**
   * Constructor that accepts the wrapped DAO implementation that should be used to communicate with storage.
   *
   * @param wrappedDAO the implementation of the interface that can be used to communicate with the storage layer.
   */
  public CachedBinaryVariantDAO(BaseDAO wrappedDAO) {
    super(wrappedDAO);
    this.wrappedDAO = (BinaryVariantDAO) wrappedDAO;
  }

  /**
   * {@inheritDoc}
   */
  public List<BinaryVariant> findAll(int publicationId) throws StorageException {
    return wrappedDAO.findAll(publicationId);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<BinaryVariant> findAllVariants(int publicationId, String variantId) throws StorageException {
    return wrappedDAO.findAllVariants(publicationId, variantId);
  }

  /**
   * {@inheritDoc}
   */
  public BinaryVariant findByPrimaryKey(int publicationId, int itemId, String variantId) throws StorageException {
    // System transactions need to be not cached at all
    if (isNotInTransaction()) {
      Serializable key = createKey(publicationId, itemId, variantId);
      // The element, not the value, is read so that a cached null can be told apart from an absent
      // entry.
      CacheElement cacheElement = binaryMetaCache.getCacheElement(key);
      // A placeholder element counts as a miss and leads to a storage read.
      if (cacheElement != null && !cacheElement.isPlaceHolder()) {
        return (BinaryVariant) cacheElement.getValue();
      } else {
        // Unlike the other lookups, a null result is cached too, so repeated lookups of a missing
        // variant skip storage.
        BinaryVariant binaryVariant = wrappedDAO.findByPrimaryKey(publicationId, itemId, variantId);
        // put even null binary variants in the cache
        binaryMetaCache.put(key, binaryVariant);
        return binaryVariant;
      }
    } else {
      return wrappedDAO.findByPrimaryKey(publicationId, itemId, variantId);
    }
  }

  /**
   * {@inheritDoc}
   */
  public List<BinaryVariant> findByPrimaryKey(int publicationId, int itemId) throws StorageException {
    return wrappedDAO.findByPrimaryKey(publicationId, itemId);
  }

  /**
   * {@inheritDoc}
   */
  public List<BinaryVariant> findByURL(String urlPath) throws StorageException {
    return wrappedDAO.findByURL(urlPath);
  }

  /**
   * {@inheritDoc}
   */
  public BinaryVariant findByURL(int publicationId, String urlPath) throws StorageException {
    // System transactions need to be not cached at all
    if (isNotInTransaction()) {
      // The URL key lives in the same region as the id keys.
      Serializable key = KeyGenerator.createKey(publicationId, urlPath);

      // A plain get cannot tell a cached null from a miss. Unknown URLs are not cached and reach
      // storage each time.
      BinaryVariant binaryVariant = (BinaryVariant) binaryMetaCache.get(key);
      if (binaryVariant == null) {
        binaryVariant = wrappedDAO.findByURL(publicationId, urlPath);

        if (binaryVariant != null) {
          // The URL entry is linked to the variant's id key, so it refers to the same item that
          // the id-based invalidations target.
          binaryMetaCache.put(key, binaryVariant);
          // keep a reference to the binary variants stored by url
          binaryMetaCache.addDependency(key, "com.telmerex.broker.binaries.meta.BinaryMeta", createKey(binaryVariant));
        }
      }
      return binaryVariant;
    } else {
      return wrappedDAO.findByURL(publicationId, urlPath);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void remove(int publicationId, int itemId, String variantId) throws StorageException {
    wrappedDAO.remove(publicationId, itemId, variantId);
    invalidate("com.telmerex.broker.binaries.meta.BinaryMeta", createKey(publicationId, itemId, variantId));
  }

  /**
   * {@inheritDoc}
   */
  public void store(BinaryVariant binaryVariant) throws StorageException {
    // The key is taken from the object as passed in, before the write.
    Serializable binKey = createKey(binaryVariant);
    wrappedDAO.store(binaryVariant);
    invalidate("com.telmerex.broker.binaries.meta.BinaryMeta", binKey);
  }

  /**
   * Create a key for the combination of publication id, item id and variant id.
   *
   * @param publicationId publication id
   * @param itemId item id
   * @param variantId variant id
   */
  private static Serializable createKey(int publicationId, int itemId, String variantId) {
    // An empty variant id gives a two-part key. Otherwise the id is lowercased, so "A" and "a"
    // share one entry.
    if (StringUtils.isEmpty(variantId)) {
      return KeyGenerator.createKey(publicationId, itemId);
    }
    return KeyGenerator.createKey(publicationId, itemId, variantId.toLowerCase());
  }

  /**
   * Create a key for the combination of publication id, item id and variant id of the provided binary variant.
   *
   * @param binaryVariant the binary variant to use for the key creation
   */
  private static Serializable createKey(BinaryVariant binaryVariant) {
    // This must build the same key shape as the id-based createKey, or dependencies and
    // invalidations would miss the cached entry.
    if (BinaryVariantUtils.isEmptyVariantId(binaryVariant.getBinaryVariantId().getVariantId())){
      return KeyGenerator.createKey(binaryVariant.getBinaryVariantId().getPublicationId(), binaryVariant.getBinaryVariantId().getBinaryId());
    }
    return KeyGenerator.createKey(binaryVariant.getBinaryVariantId().getPublicationId(),
        binaryVariant.getBinaryVariantId().getBinaryId(), binaryVariant.getBinaryVariantId().getVariantId().toLowerCase());
  }

}
