/*
 * Keeps visit counts for component link clicks, where each row is keyed by component id, referring
 * page id, user id and time frame id. findByPrimaryKey is the shared lookup for the other
 * operations. load copies the stored count onto the caller's object, store inserts or overwrites
 * the caller's object, update adds a delta to the stored count, and remove deletes only when a
 * matching row exists. Two aggregate queries sum the visit values per component within a time
 * frame, optionally for one user, and order the components by that sum in descending order. Each
 * aggregate row is wrapped in a new ComponentLinkClick, with fixed values filling the key fields
 * that the grouping drops.
 */
package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ComponentLinkClick;
import com.telmerex.storage.dao.ComponentLinkClickDAO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The Jpa component link click DAO.
 */
@Component ( "JPAComponentLinkClickDAO" )
@Scope ( "prototype" )
public class JPAComponentLinkClickDAO extends JPABaseDAO implements ComponentLinkClickDAO
{

  // SLF4J logger used for debug tracing of every operation.
  private final Logger log = LoggerFactory.getLogger (JPAComponentLinkClickDAO.class );

  /**
   * Constructs a JPA Component link Click DAO with a configured {@link EntityManagerFactory}.
   *
   * @param storageId
   *          the storage id.
   * @param entityManagerFactory
   *          entity manager factory.
   * @param storageName
   *          the storage name.
   */
  public JPAComponentLinkClickDAO( final String storageId, final EntityManagerFactory entityManagerFactory, final String storageName )
  {
    // Passes everything to the base DAO, whose query and persistence helpers every method here
    // uses.
    super( storageId, entityManagerFactory, storageName );
  }

  /**
   * Constructs a JPA Component link Click DAO with a given {@link EntityManager}.
   *
   * @param storageId
   *          the storage id.
   * @param entityManagerFactory
   *          entity manager factory.
   * @param entityManager
   *          the entity manager.
   * @param storageName
   *          the storage name.
   */
  public JPAComponentLinkClickDAO( final String storageId, final EntityManagerFactory entityManagerFactory, final EntityManager entityManager,
                                   final String storageName )
  {
    // Same as the factory-only constructor, but with a caller-supplied EntityManager.
    super( storageId, entityManagerFactory, entityManager, storageName );
  }

  /**
   * @see com.telmerex.storage.dao.ComponentLinkClickDAO#load(com.telmerex.storage.ComponentLinkClick)
   * @param componentLinkClick
   *          the component link click.
   * @throws StorageException
   *           when storage error happens...
   */
  @Override
  public void load( final ComponentLinkClick componentLinkClick ) throws StorageException
  {
    this.log.debug( "Loading visitValue into componentLinkClick." );
    // A null argument is only logged; nothing is read or thrown.
    if ( componentLinkClick != null )
    {
      // Looks up the stored row with the same four key fields as the argument.
      final ComponentLinkClick temp = findByPrimaryKey( componentLinkClick.getComponentId(), componentLinkClick.getReferringPageId(),
                                                        componentLinkClick.getUserId(), componentLinkClick.getTimeFrameId() );
      final int visitValue;
      if ( temp != null )
      {
        visitValue = temp.getVisitValue();
      }
      else
      {
        // A missing row counts as zero visits, so load always leaves a number on the caller's
        // object.
        visitValue = 0;
      }
      // Only the visit value of the caller's object changes; its key fields stay as given.
      componentLinkClick.setVisitValue( visitValue );
      this.log.debug( "Set visit value {} for component link click.", visitValue );
    }
    else
    {
      this.log.debug( "No ComponentLinkClick to load into." );
    }
  }

  /**
   * @see com.telmerex.storage.dao.ComponentLinkClickDAO#store(com.telmerex.storage.ComponentLinkClick)
   * @param componentLinkClick
   *          component link click to be stored.
   * @throws StorageException
   *           when storage error happens...
   */
  @Override
  public void store( final ComponentLinkClick componentLinkClick ) throws StorageException
  {
    this.log.debug( "Storing componentLinkClick to the storage." );
    if ( componentLinkClick != null )
    {
      final int componentId = componentLinkClick.getComponentId();
      final int referringPageId = componentLinkClick.getReferringPageId();
      final int userId = componentLinkClick.getUserId();
      final int timeFrameId = componentLinkClick.getTimeFrameId();

      // Chooses between update and create by whether a row with this key exists; the value written
      // is the caller's visit value, not a sum.
      final ComponentLinkClick clickInDb = findByPrimaryKey( componentId, referringPageId, userId, timeFrameId );
      if ( clickInDb != null )
      {
        this.log.debug( "ComponentLinkClick already in the storage...only updating." );
        // Passes the caller's object, so the stored count is replaced by its visit value.
        super.update( componentLinkClick );
      }
      else
      {
        this.log.debug( "ComponentLinkClick not yet in the storage...persisting." );
        super.create( componentLinkClick );
      }
    }
    else
    {
      this.log.debug( "No ComponentLinkClick to store in the storage." );
    }
  }

  /**
   * @see com.telmerex.storage.dao.ComponentLinkClickDAO#update(com.telmerex.storage.ComponentLinkClick, int)
   * @param componentLinkClick
   *          component link click to be updated.
   * @param updateValue
   *          update value.
   * @throws StorageException
   *           when storage error happens...
   */
  @Override
  public void update( final ComponentLinkClick componentLinkClick, final int updateValue ) throws StorageException
  {
    this.log.debug( "Updating componentLinkClick with visit value." );
    if ( componentLinkClick != null )
    {
      final int componentId = componentLinkClick.getComponentId();
      final int referringPageId = componentLinkClick.getReferringPageId();
      final int userId = componentLinkClick.getUserId();
      final int timeFrameId = componentLinkClick.getTimeFrameId();

      // Reads the current count so that the delta can be added to it.
      final ComponentLinkClick dbCLC = findByPrimaryKey( componentId, referringPageId, userId, timeFrameId );
      if ( dbCLC != null )
      {
        // A fresh object with the same key is built instead of changing the argument, so the
        // caller's visit value stays as it was.
        final ComponentLinkClick updateCLC = new ComponentLinkClick();
        updateCLC.setComponentId( componentId );
        updateCLC.setReferringPageId( referringPageId );
        updateCLC.setUserId( userId );
        updateCLC.setTimeFrameId( timeFrameId );
        // Adds the delta to the stored total; for example, a stored 5 and an updateValue of 3
        // write 8, and a negative updateValue lowers the count.
        updateCLC.setVisitValue( dbCLC.getVisitValue() + updateValue );

        this.log.debug( "ComponentLinkClick already in the storage...updating with sum value." );
        super.update( updateCLC );
      }
      else
      {
        // With no stored row, the delta becomes the starting count, so an updateValue of 3 creates
        // a row holding 3.
        final ComponentLinkClick newCLC = new ComponentLinkClick();
        newCLC.setComponentId( componentId );
        newCLC.setReferringPageId( referringPageId );
        newCLC.setUserId( userId );
        newCLC.setTimeFrameId( timeFrameId );
        newCLC.setVisitValue( updateValue );

        this.log.debug( "ComponentLinkClick not yet in the storage...creating one with given visit value." );
        super.create( newCLC );
      }
    }
    else
    {
      this.log.debug( "No ComponentLinkClick to update in the storage." );
    }
  }

  /**
   * @see com.telmerex.storage.dao.ComponentLinkClickDAO#remove(com.telmerex.storage.ComponentLinkClick)
   * @param componentLinkClick
   *          component link click to be removed.
   * @throws StorageException
   *           when storage error happens...
   */
  @Override
  public void remove( final ComponentLinkClick componentLinkClick ) throws StorageException
  {
    this.log.debug( "Removing componentLinkClick from storage." );
    if ( componentLinkClick != null )
    {
      final ComponentLinkClick foundCLC = findByPrimaryKey( componentLinkClick.getComponentId(),
                                                            componentLinkClick.getReferringPageId(), componentLinkClick.getUserId(),
                                                            componentLinkClick.getTimeFrameId() );
      // Deletion happens only when the lookup finds a row; otherwise the call is just logged.
      if ( foundCLC != null )
      {
        this.log.debug( "Removing ComponentLinkClick from storage." );
        // Removes the caller's object rather than the instance returned by the lookup.
        super.remove( componentLinkClick );
      }
      else
      {
        this.log.debug( "Could not find ComponentLinkClick to remove from storage" );
      }
    }
    else
    {
      this.log.debug( "No ComponentLinkClick to remove from the storage." );
    }
  }

  /**
   * @see com.telmerex.storage.dao.ComponentLinkClickDAO#findByPrimaryKey(int, int, int, int)
   * @param componentId
   *          component id.
   * @param referringPageId
   *          referring page id.
   * @param userId
   *          user id.
   * @param timeFrameId
   *          time frame id.
   * @return the component link click
   * @throws StorageException
   *           when storage error happens...
   */
  @Override
  public ComponentLinkClick findByPrimaryKey( final int componentId, final int referringPageId, final int userId, final int timeFrameId )
                                                                                                                                          throws StorageException
  {
    this.log.debug( "Finding componentLinkClick from storage by primary key." );
    // All four key fields are compared for equality, matching the key that load, store, update and
    // remove work with.
    final StringBuilder select = new StringBuilder( "FROM ComponentLinkClick clc WHERE " );
    select.append( "clc.componentId = :componentId AND clc.referringPageId = :referringPageId AND " );
    select.append( "clc.userId = :userId AND clc.timeFrameId = :timeFrameId" );
    final Map<String, Object> params = new HashMap<String, Object>();
    params.put( "componentId", componentId );
    params.put( "referringPageId", referringPageId );
    params.put( "userId", userId );
    params.put( "timeFrameId", timeFrameId );
    return (ComponentLinkClick) executeQuerySingleResult( select.toString(), params );
  }

  /**
   * @see com.telmerex.storage.dao.ComponentLinkClickDAO#findByTimeFrameId(int, int)
   * @param timeFrameId
   *          time frame id.
   * @param nrOfResults
   *          number of results.
   * @return the component link click list.
   * @throws StorageException
   *           when storage error happens...
   */
  @Override
  public List<ComponentLinkClick> findByTimeFrameId( final int timeFrameId, final int nrOfResults ) throws StorageException
  {
    this.log.debug( "Finding list of componentLinkClicks from storage by timeFrameId." );
    // Aggregates across all referring pages and users in the time frame, giving one row per
    // component with its summed visit value, highest sum first.
    final StringBuilder select = new StringBuilder( "SELECT clc.componentId, SUM(clc.visitValue) FROM " );
    select.append( "ComponentLinkClick clc WHERE " );
    select.append( "clc.timeFrameId = :timeFrameId " );
    select.append( "GROUP BY clc.componentId " );
    select.append( "ORDER BY SUM(clc.visitValue) DESC" );
    final Map<String, Object> params = new HashMap<String, Object>();
    params.put( "timeFrameId", timeFrameId );
    // nrOfResults is passed through to the base helper, and the ordering above decides which
    // components come first.
    final List<Object[]> initialResults = executeQueryListResult( select.toString(), params, nrOfResults );

    final List<ComponentLinkClick> results = new ArrayList<ComponentLinkClick>();
    // A null result list yields an empty list, never null.
    if ( initialResults != null )
    {
      for ( final Object[] objects : initialResults )
      {
        // Rows with fewer than the two selected columns are skipped.
        if ( objects.length >= 2 )
        {
          final ComponentLinkClick clc = new ComponentLinkClick();
          clc.setTimeFrameId( timeFrameId );
          // The componentId column comes back as Integer, and in JPQL a SUM over integers comes
          // back as Long, which is why two different casts are used.
          clc.setComponentId( (Integer) objects[0] );
          // Narrowing to int keeps only the low 32 bits, so sums beyond Integer.MAX_VALUE wrap
          // around.
          clc.setVisitValue( (int) ( (Long) objects[1] ).longValue() );
          // The referring pages and users were summed over, so fixed values of 0 and -1 fill those
          // key fields in the result objects.
          clc.setReferringPageId( 0 );
          clc.setUserId( -1 );
          results.add( clc );
        }
      }
    }
    return results;
  }

  /**
   * @see com.telmerex.storage.dao.ComponentLinkClickDAO#findByUserAndTimeFrameId(int, int, int)
   * @param userId
   *          user id.
   * @param timeFrameId
   *          time frame id.
   * @param nrOfResults
   *          number of results.
   * @return the component link click list.
   * @throws StorageException
   *           when storage error happens...
   */
  @Override
  public List<ComponentLinkClick> findByUserAndTimeFrameId( final int userId, final int timeFrameId, final int nrOfResults )
                                                                                                                              throws StorageException
  {
    this.log.debug( "Finding list of componentLinkClicks from storage by userId and timeFrameId." );
    final StringBuilder select = new StringBuilder( "SELECT clc.componentId, SUM(clc.visitValue) FROM " );
    select.append( "ComponentLinkClick clc WHERE " );
    // Same aggregation as findByTimeFrameId but restricted to one user, so each sum covers all
    // referring pages of that user.
    select.append( "clc.timeFrameId = :timeFrameId AND clc.userId = :userId " );
    select.append( "GROUP BY clc.componentId " );
    select.append( "ORDER BY SUM(clc.visitValue) DESC" );
    final Map<String, Object> params = new HashMap<String, Object>();
    params.put( "timeFrameId", timeFrameId );
    params.put( "userId", userId );
    final List<Object[]> initialResults = executeQueryListResult( select.toString(), params, nrOfResults );

    final List<ComponentLinkClick> results = new ArrayList<ComponentLinkClick>();
    if ( initialResults != null )
    {
      for ( final Object[] objects : initialResults )
      {
        if ( objects.length >= 2 )
        {
          final ComponentLinkClick clc = new ComponentLinkClick();
          clc.setTimeFrameId( timeFrameId );
          clc.setComponentId( (Integer) objects[0] );
          clc.setVisitValue( (int) ( (Long) objects[1] ).longValue() );
          clc.setReferringPageId( 0 );
          // Unlike findByTimeFrameId, the user id is known here and is copied into each result,
          // while the referring page still gets 0.
          clc.setUserId( userId );
          results.add( clc );
        }
      }
    }
    // An empty list is returned when the query gave null or no usable rows.
    return results;
  }
}
