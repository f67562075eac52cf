package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.ComponentPresentationDAO;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;

import java.io.Serializable;
import java.util.Collection;

/**
 * Caching specific implementation for the management of {@link com.telmerex.storage.ComponentPresentation} items. Wraps around the actual
 * {@link com.telmerex.storage.dao.ComponentPresentationDAO} implementation that needs to be provided at construction.
 *
 */
public class CachedComponentPresentationDAO extends CachedBaseDAO implements ComponentPresentationDAO {

  /**
   * Same object as the base class field, typed for this interface. The constructor cast fails if
   * the DAO has another type.
   */
  private final ComponentPresentationDAO wrappedDAO;

  /**
   * The region name must equal the string used in every invalidate call in this class.
   */
  private final Cache componentPresentationCache = CacheFactory.getInstance().getCache("com.telmerex.storage.ComponentPresentation");

  /**
   * Constructor that accepts the wrapped DAO implementation that should be used to communicate with storage.
   *
   * @param wrappedDAO the implementation of the interface that can be used to communicate with the storage layer.
   */
  public CachedComponentPresentationDAO(BaseDAO wrappedDAO) {
    super(wrappedDAO);
    this.wrappedDAO = (ComponentPresentationDAO) wrappedDAO;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void create(ComponentPresentation itemToCreate, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
    // Storage is written first. If it throws, the cached entry stays.
    wrappedDAO.create(itemToCreate, componentPresentationType);
    // we need to remove the items that are in the cache when creating a new one so that we gen a fresh one, if one is even needed
    Serializable componentPresentationKey = createKey(itemToCreate);
    invalidate("com.telmerex.storage.ComponentPresentation", componentPresentationKey);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void update(ComponentPresentation itemToUpdate, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
    wrappedDAO.update(itemToUpdate, componentPresentationType);
    invalidate("com.telmerex.storage.ComponentPresentation", createKey(itemToUpdate));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void remove(ComponentPresentation itemToRemove, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
    // The presentation type is not part of the key, so removing one type clears the cached entry
    // for the same publication, component and template.
    wrappedDAO.remove(itemToRemove, componentPresentationType);
    invalidate("com.telmerex.storage.ComponentPresentation", createKey(itemToRemove));

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void remove(int publicationId, int componentId, int componentTemplateId, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
    wrappedDAO.remove(publicationId, componentId, componentTemplateId, componentPresentationType);
    // The key is built from the ids alone, matching the key used by getComponentPresentation.
    invalidate("com.telmerex.storage.ComponentPresentation", createKey(publicationId, componentId, componentTemplateId));

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Collection<ComponentPresentation> findAll(int publicationId, int componentId, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
    // Collection queries are never cached.
    return wrappedDAO.findAll(publicationId, componentId, componentPresentationType);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ComponentPresentation getComponentPresentation(int publicationId, int componentId, int templateId, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
    // System transactions need to be not cached at all
    if (isNotInTransaction()) {
      // The key holds publication, component and template only. Presentations of different types
      // with those same ids share one cache entry.
      Serializable key = createKey(publicationId, componentId, templateId);
      ComponentPresentation componentPresentation = (ComponentPresentation) componentPresentationCache.get(key);
      if (componentPresentation == null) {
        // On a miss the type is still passed to storage. Whichever type loads first fills the
        // shared entry.
        componentPresentation = wrappedDAO.getComponentPresentation(publicationId, componentId, templateId, componentPresentationType);
        if (componentPresentation != null) {
          componentPresentationCache.put(key, componentPresentation);
        }
      }
      // Null results are not cached, so missing presentations reach storage on every lookup.
      return componentPresentation;
    } else {
      // Inside a transaction the read neither uses nor fills the cache.
      return wrappedDAO.getComponentPresentation(publicationId, componentId, templateId, componentPresentationType);
    }
  }

  /**
   * @param componentPresentation the {@link com.telmerex.storage.ComponentPresentation} object to create a key for
   * @return the newly created key
   */
  private static Serializable createKey(ComponentPresentation componentPresentation) {
    // The argument order must match the id-based createKey: publication, component, template.
    return createKey(componentPresentation.getPublicationId(), componentPresentation.getComponentId(), componentPresentation.getTemplateId());
  }

  /**
   * @param publicationId the publication id
   * @param componentId the component id
   * @param templateId the template id
   * @return the newly created key
   */
  private static Serializable createKey(int publicationId, int componentId, int templateId) {
    return KeyGenerator.createKey(publicationId, componentId, templateId);
  }

}
