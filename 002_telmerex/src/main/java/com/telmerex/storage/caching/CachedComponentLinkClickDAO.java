package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.ComponentLinkClick;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.ComponentLinkClickDAO;

import java.io.Serializable;
import java.util.List;

/**
 * Caching specific implementation for the management of {@link com.telmerex.storage.ComponentLinkClick} items. Wraps around the actual {@link com.telmerex.storage.dao.ComponentLinkClickDAO}
 * implementation that needs to be provided at construction.
 *
 */
public class CachedComponentLinkClickDAO extends CachedBaseDAO implements ComponentLinkClickDAO {

  /**
   * Same object as the base class field, typed for this interface. The constructor cast fails if
   * the DAO has another type.
   */
  private final ComponentLinkClickDAO wrappedDAO;

  /**
   * The region name must equal the string passed to invalidate in store, update and remove.
   */
  private final Cache clcCache = CacheFactory.getInstance().getCache("com.telmerex.storage.ComponentLinkClick");

  /**
   * Constructor that accepts the wrapped DAO implementation that should be used to communicate with storage.
   *
   * @param wrappedDAO the implementation of the interface that can be used to communicate with the storage layer.
   */
  public CachedComponentLinkClickDAO(BaseDAO wrappedDAO) {
    super(wrappedDAO);
    this.wrappedDAO = (ComponentLinkClickDAO) wrappedDAO;
  }

  @Override
  /**
   * {@inheritDoc}
   */
  public void load(ComponentLinkClick componentLinkClick) throws StorageException {
    // Loading goes straight to storage and does not touch the cache.
    wrappedDAO.load(componentLinkClick);
  }

  @Override
  /**
   * {@inheritDoc}
   */
  public void store(ComponentLinkClick componentLinkClick) throws StorageException {
    // Storage is written first. If it throws, the cache is not invalidated.
    wrappedDAO.store(componentLinkClick);
    Serializable key = createKey(componentLinkClick);
    invalidate("com.telmerex.storage.ComponentLinkClick", key);
  }

  @Override
  /**
   * {@inheritDoc}
   */
  public void update(ComponentLinkClick componentLinkClick, int updateValue) throws StorageException {
    // The key comes from the object's ids, so an update with any updateValue clears the same entry
    // that findByPrimaryKey fills.
    wrappedDAO.update(componentLinkClick, updateValue);
    Serializable key = createKey(componentLinkClick);
    invalidate("com.telmerex.storage.ComponentLinkClick", key);
  }

  @Override
  /**
   * {@inheritDoc}
   */
  public void remove(ComponentLinkClick componentLinkClick) throws StorageException {
    wrappedDAO.remove(componentLinkClick);
    Serializable key = createKey(componentLinkClick);
    invalidate("com.telmerex.storage.ComponentLinkClick", key);
  }

  /**
   * {@inheritDoc}
   */
  public ComponentLinkClick findByPrimaryKey(int componentId, int pageId, int userId, int timeFrameId) throws StorageException {

    // System transactions need to be not cached at all
    if (isNotInTransaction()) {

      // Key order is component, page, user, time frame. The object-based createKey must use the
      // same order, with the referring page id in second place.
      Serializable key = createKey(componentId, pageId, userId, timeFrameId);
      ComponentLinkClick componentLinkClick = (ComponentLinkClick) clcCache.get(key);

      // Only non-null results are cached, so lookups for missing clicks always reach storage.
      if (componentLinkClick == null) {

        componentLinkClick = wrappedDAO.findByPrimaryKey(componentId, pageId, userId, timeFrameId);

        if (componentLinkClick != null ) {
          clcCache.put(key, componentLinkClick);
        }
      }
      return componentLinkClick;
    } else {
      // Inside a transaction the read neither uses nor fills the cache.
      return wrappedDAO.findByPrimaryKey(componentId, pageId, userId, timeFrameId);
    }
  }

  @Override
  /**
   * {@inheritDoc}
   */
  public List<ComponentLinkClick> findByTimeFrameId(int timeFrameId, int nrOfResults) throws StorageException {
    // List queries are passed through uncached, including the result limit.
    return wrappedDAO.findByTimeFrameId(timeFrameId, nrOfResults);
  }

  @Override
  /**
   * {@inheritDoc}
   */
  public List<ComponentLinkClick> findByUserAndTimeFrameId(int userId, int timeFrameId, int nrOfResults) throws StorageException {
    return wrappedDAO.findByUserAndTimeFrameId(userId, timeFrameId, nrOfResults);
  }

  /**
   * @param componentLinkClick the {@link com.telmerex.storage.ComponentLinkClick} object to create a key for
   * @return the newly created key
   */
  private static Serializable createKey(ComponentLinkClick componentLinkClick) {
    // getReferringPageId fills the slot that findByPrimaryKey calls pageId. Swapping the order
    // would stop invalidation from matching.
    return createKey(componentLinkClick.getComponentId(), componentLinkClick.getReferringPageId(), componentLinkClick.getUserId(), componentLinkClick.getTimeFrameId());
  }

  /**
   * @param componentId Id of the component
   * @param referringPageId the Id of the page that refers this component
   * @param userId Id of the user that clicked this component
   * @param timeFrameId time frame id for the click
   * @return the newly created key
   */
  private static Serializable createKey(int componentId, int referringPageId, int userId, int timeFrameId) {
    return KeyGenerator.createKey(componentId, referringPageId, userId, timeFrameId);
  }
}
