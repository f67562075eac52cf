package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.BinaryContent;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.BinaryContentDAO;
import com.telmerex.util.BinaryVariantUtils;

import java.io.Serializable;
import java.util.Collection;

/**
 * Caching specific implementation for the management of {@link com.telmerex.storage.BinaryContent} items. Wraps around the actual {@link com.telmerex.storage.dao.BinaryContentDAO}
 * implementation that needs to be provided at construction.
 *
 */
public class CachedBinaryContentDAO extends CachedBaseDAO implements BinaryContentDAO {

  /**
   * Same object as the base class field, typed for this interface. The constructor cast throws
   * ClassCastException if the DAO is not a BinaryContentDAO.
   */
  private final BinaryContentDAO wrappedDAO;

  /**
   * The region name must equal the string passed to invalidate below, or writes would not clear
   * these entries.
   */
  private final Cache binaryContentCache = CacheFactory.getInstance().getCache("com.telmerex.storage.BinaryContent");

  /**
   * Constructor that accepts the wrapped DAO implementation that should be used to communicate with storage.
   *
   * @param wrappedDAO the implementation of the interface that can be used to communicate with the storage layer.
   */
  public CachedBinaryContentDAO(BaseDAO wrappedDAO) {
    super(wrappedDAO);
    this.wrappedDAO = (BinaryContentDAO) wrappedDAO;
  }

  /**
   * {@inheritDoc}
   */
  public void create(BinaryContent binaryContent, String relativePath) throws StorageException {
    // Storage is written first. If it throws, no invalidation happens.
    wrappedDAO.create(binaryContent, relativePath);
    // we need to remove the items that are in the cache when creating a new one so that we gen a fresh one, if one is even needed
    Serializable binaryContentKey = createKey(binaryContent);
    invalidate("com.telmerex.storage.BinaryContent", binaryContentKey);
  }

  /**
   * {@inheritDoc}
   */
  public void update(BinaryContent binaryContent, String originalRelativePath, String newRelativePath) throws StorageException {
    wrappedDAO.update(binaryContent, originalRelativePath, newRelativePath);
    invalidate("com.telmerex.storage.BinaryContent", createKey(binaryContent));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void remove(int publicationId, int binaryId, String variantId, String relativePath) throws StorageException {
    wrappedDAO.remove(publicationId, binaryId, variantId, relativePath);
    // The key is built from the arguments with the same normalization as reads, so this removes
    // the entry that findByPrimaryKey stored.
    invalidate("com.telmerex.storage.BinaryContent", createKey(publicationId, binaryId, variantId));

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public BinaryContent findByPrimaryKey(int publicationId, int binaryId, String variantId) throws StorageException {
    // System transactions need to be not cached at all
    if (isNotInTransaction()) {
      // The variant id is normalized here and on every write path, so lookups and invalidations
      // resolve to the same key.
      Serializable key = createKey(publicationId, binaryId, variantId);
      BinaryContent binaryContent = (BinaryContent) binaryContentCache.get(key);
      // A null from the cache means a miss. A null from storage is not cached, so lookups for
      // missing content reach storage every time.
      if (binaryContent == null) {
        binaryContent = wrappedDAO.findByPrimaryKey(publicationId, binaryId, variantId);
        if (binaryContent != null) {
          binaryContentCache.put(key, binaryContent);
        }
      }
      return binaryContent;
    } else {
      // Inside a transaction the read neither uses nor fills the cache.
      return wrappedDAO.findByPrimaryKey(publicationId, binaryId, variantId);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<BinaryContent> findAll(int publicationId) throws StorageException {
    // Collection queries are never cached.
    return wrappedDAO.findAll(publicationId);
  }

  /**
   * @param binaryContent the {@link com.telmerex.storage.BinaryContent} object to create a key for
   * @return the newly created key
   */
  private static Serializable createKey(BinaryContent binaryContent) {
    return createKey(binaryContent.getPublicationId(), binaryContent.getBinaryId(), binaryContent.getVariantId());
  }

  /**
   * Create a key for the combination of publication id, item id and variant id.
   *
   * @param publicationId publication id
   * @param binaryId item id
   * @param variantId - may be null or an empty String; it is normalized before being used in the key.
   * @return the newly created key
   */
  private static Serializable createKey(final int publicationId, final int binaryId, final String variantId) {
    String normalizedVariantId = BinaryVariantUtils.normalizeVariantId(variantId);
    return KeyGenerator.createKey(publicationId, binaryId, normalizedVariantId);
  }

}
