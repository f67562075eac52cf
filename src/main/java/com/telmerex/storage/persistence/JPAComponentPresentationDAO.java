package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.dao.ComponentPresentationDAO;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Java Persistence API (JPA) implementation of the {@link ComponentPresentationDAO} interface.
 */
@Component ( "JPAComponentPresentationDAO" )
@Scope ( "prototype" )
public class JPAComponentPresentationDAO extends JPABaseDAO implements ComponentPresentationDAO
{

  private Logger log = LoggerFactory.getLogger ( JPAComponentPresentationDAO.class);

  /**
   * Constructs a JPA component presentation DAO with a configured {@link EntityManagerFactory}.
   *
   * @param storageId
   *          the storage id.
   * @param entityManagerFactory
   *          entity manager factory.
   * @param storageType
   *          the storage type.
   */
  public JPAComponentPresentationDAO ( final String storageId, final EntityManagerFactory entityManagerFactory, final String storageType )
  {
    super ( storageId, entityManagerFactory, storageType );
  }

  /**
   * Constructs a JPA component presentation DAO with a given {@link EntityManager}.
   *
   * @param storageId
   *          the storage id.
   * @param entityManagerFactory
   *          entity manager factory.
   * @param entityManager
   *          the entity manager.
   * @param storageType
   *          the storage type.
   */
  public JPAComponentPresentationDAO ( final String storageId, final EntityManagerFactory entityManagerFactory, final EntityManager entityManager,
              final String storageType )
  {
    super ( storageId, entityManagerFactory, entityManager, storageType );
  }

  /**
   * @see com.telmerex.storage.dao.ComponentPresentationDAO#create(com.telmerex.storage.ComponentPresentation,
   *      ComponentPresentationTypeEnum)
   * @param itemToCreate
   *          the item to create.
   * @param componentPresentationType
   *          the component presentation type.
   * @throws StorageException
   *           when data access error happens...
   */
  @Override
  public void create( final ComponentPresentation itemToCreate, final ComponentPresentationTypeEnum componentPresentationType )
      throws StorageException
  {
    super.create( itemToCreate );
  }

  /**
   * @see com.telmerex.storage.dao.ComponentPresentationDAO#update(com.telmerex.storage.ComponentPresentation,
   *      ComponentPresentationTypeEnum)
   * @param itemToUpdate
   *          the item to update.
   * @param componentPresentationType
   *          the component presentation type.
   * @throws StorageException
   *           when data access error happens...
   */
  @Override
  public void update( final ComponentPresentation itemToUpdate, final ComponentPresentationTypeEnum componentPresentationType )
      throws StorageException
  {
    super.update( itemToUpdate );
  }

  /**
   * @see com.telmerex.storage.dao.ComponentPresentationDAO#remove(com.telmerex.storage.ComponentPresentation,
   *      ComponentPresentationTypeEnum)
   * @param itemToRemove
   *          the item to remove.
   * @param componentPresentationType
   *          the component presentation type.
   * @throws StorageException
   *           when data access error happens...
   */
  @Override
  public void remove( final ComponentPresentation itemToRemove, final ComponentPresentationTypeEnum componentPresentationType )
      throws StorageException
  {
    // Only the item's publication, component and template ids are used. The instance removed is
    // the one loaded by those ids, not itemToRemove. A null item throws NullPointerException here.
    this.remove ( itemToRemove.getPublicationId (), itemToRemove.getComponentId (), itemToRemove.getTemplateId (), componentPresentationType );
  }

  /**
   * @see com.telmerex.storage.dao.ComponentPresentationDAO#getComponentPresentation(int, int, int,
   *      ComponentPresentationTypeEnum)
   * @param publicationId
   *          the publication id.
   * @param componentId
   *          the component id.
   * @param templateId
   *          the template id.
   * @param componentPresentationType
   *          the component presentation type.
   * @return the component presentation matching the conditions found in the parameters.
   * @throws StorageException
   *           when data access error happens...
   */
  @Override
  public ComponentPresentation getComponentPresentation( final int publicationId, final int componentId, final int templateId,
                                                         final ComponentPresentationTypeEnum componentPresentationType ) throws StorageException
  {
    // publicationId, componentId and templateId together identify one presentation, so a single
    // result is expected.
    final StringBuilder select = new StringBuilder( "FROM ComponentPresentation cp WHERE " );
    select.append( "cp.publicationId = :publicationId AND cp.componentId = :componentId AND " );
    select.append( "cp.templateId = :templateId" );
    final Map<String, Object> params = new HashMap<String, Object>();
    params.put( "publicationId", publicationId );
    params.put( "componentId", componentId );
    params.put( "templateId", templateId );
    return (ComponentPresentation) executeQuerySingleResult( select.toString(), params );
  }

  /**
   * @see com.telmerex.storage.dao.ComponentPresentationDAO#findAll(int, int, ComponentPresentationTypeEnum)
   * @param publicationId
   *          the publication id.
   * @param componentId
   *          the component id.
   * @param componentPresentationType
   *          the component presentation type.
   * @return a collection of components presentations matching the conditions from the parameters.
   * @throws StorageException
   *           when data access error happens...
   */
  @Override
  public Collection<ComponentPresentation> findAll( final int publicationId, final int componentId,
                                                    final ComponentPresentationTypeEnum componentPresentationType )
      throws StorageException
  {
    // Returns the component's presentations in the publication for every template. The template id
    // is not part of this filter.
    final StringBuilder select = new StringBuilder( "FROM ComponentPresentation cp WHERE " );
    select.append( "cp.publicationId = :publicationId AND cp.componentId = :componentId" );
    final Map<String, Object> params = new HashMap<String, Object>();
    params.put( "publicationId", publicationId );
    params.put( "componentId", componentId );
    return executeQueryListResult( select.toString(), params );
  }

  /**
   * @see com.telmerex.storage.dao.ComponentPresentationDAO#remove(int, int, int, ComponentPresentationTypeEnum)
   * @param publicationId
   *          the publication id.
   * @param componentId
   *          the component id.
   * @param componentTemplateId
   *          the component template id.
   * @param componentPresentationType
   *          the component presentation type.
   * @throws StorageException
   *           when data access error happens...
   */
  @Override
  public void remove( final int publicationId, final int componentId, final int componentTemplateId,
                      final ComponentPresentationTypeEnum componentPresentationType ) throws StorageException
  {
    // The row is loaded by key before removal. A missing presentation is logged at debug level,
    // and this method raises no error for it, so repeating a removal is accepted.
    final ComponentPresentation foundComponentPresentation = getComponentPresentation(publicationId,
                                                                                     componentId, componentTemplateId, componentPresentationType );
    if ( foundComponentPresentation != null )
    {
      this.log.debug( "Removing component presentation from storage." );
      // The loaded instance is removed rather than a caller-built one, so removal acts on the
      // object the persistence layer returned.
      super.remove( foundComponentPresentation );
    }
    else
    {
      this.log.debug( "Could not find component presentation to remove from storage." );
    }
  }

}
