package com.telmerex.storage.caching;

import com.telmerex.cache.CacheFactory;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.WrappableDAO;
import com.telmerex.storage.services.LocalThreadTransaction;

import java.io.Serializable;

/**
 * Base class for all DAO's that support in memory caching of storage items. The actual caching is done in the implementation classes.
 * This base class takes care of:
 * <ul>
 * <li>Holding a reference to the actual DAO implementation that is responsible for the communication with the storage layer.</li>
 * <li>Implementing those method from {@link com.telmerex.storage.dao.BaseDAO} that much of the implementing DAO's will need and use.
 * </ul>
 *
 */
public abstract class CachedBaseDAO implements BaseDAO, WrappableDAO {

  /**
   * The actual DAO implementation that will be used for communicating with the storage layer.
   */
  protected BaseDAO wrappedDAO;

  /**
   * {@inheritDoc}
   */
  public String getTypeMapping() {
    // Type, storage type and storage id all come from the wrapped DAO. Only the binding name
    // differs.
    return wrappedDAO.getTypeMapping();
  }

  /**
   * Constructor that accepts the wrapped DAO implementation that should be used to communicate with storage.
   *
   * @param wrappedDAO the implementation of the interface that can be used to communicate with the storage layer.
   */
  public CachedBaseDAO(BaseDAO wrappedDAO) {
    // Subclasses also keep a typed reference to this same object, cast in their own constructors.
    this.wrappedDAO = wrappedDAO;
  }

  /**
   * @return the name of the binding associated with the DAO. This will uniquely identify each DAO in the system.
   */
  public String getBindingName() {
    // using the suffix of Cached for the binding name
    return wrappedDAO.getBindingName() + "Cached";
  }

  /**
   * {@inheritDoc}
   */
  public String getStorageType() {
    return wrappedDAO.getStorageType();
  }

  /**
   * @return the {@code BaseDAO} instance that is being provided by the wrapper.
   */
  public BaseDAO getCachedDAO() {
    return wrappedDAO;
  }

  /**
   * @return the wrapped {@code BaseDAO} instance.
   */
  @Override
  public BaseDAO getWrapped() {
    // Returns the same instance as getCachedDAO().
    return getCachedDAO();
  }

  /**
   * {@inheritDoc}
   */
  public String getStorageId() {
    return wrappedDAO.getStorageId();
  }

  /**
   * Invalidate a cache entry from a specific region. Will also get a transaction id from the thread locals and register for invalidation to the storage transaction to be executed
   * at the end of the transaction if there si no transaction it will trigger the invalidation directly.
   *
   * @param cacheRegion the cache region where the item should be invalidated
   * @param key the key of the entry to be invalidated.
   */
  protected void invalidate(String cacheRegion, Serializable key) {
    // The transaction id is held per thread, so only work on the calling thread decides whether
    // invalidation is delayed.
    String transactionId = LocalThreadTransaction.getTransactionId();

    // if there is an transaction ongoing we delay the cleaning of the cache
    if (transactionId != null) {
      // Inside a transaction the entry is not removed now. It is registered with the factory under
      // the transaction id instead.
      StorageManagerFactory.addDelayedCacheInvalidation(transactionId, cacheRegion, key);
    } else {
      // No transaction: the entry is dropped from the region right away.
      CacheFactory.getInstance().getCache(cacheRegion).remove(key);
    }
  }

  /**
   * @return true if not running in a transaction
   */
  protected boolean isNotInTransaction() {
    // Subclasses use this to bypass the cache entirely, for both reads and puts, while a
    // transaction is open.
    return LocalThreadTransaction.getTransactionId() == null;
  }
}
