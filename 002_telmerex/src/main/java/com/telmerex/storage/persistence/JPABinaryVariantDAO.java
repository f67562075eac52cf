/*
 * Reads, stores and removes binary variant rows through JPQL queries run by the shared base DAO
 * helpers. Variant ids are kept in a normalized form in the database, and callers get them back in
 * the denormalized form. Most lookups normalize their variant id argument with
 * BinaryVariantUtils.normalizeVariantId before binding it, and every entity returned is rewritten
 * in place with BinaryVariantUtils.denormalizeVariantId. The store method converts the other way
 * before persisting. URL lookups match without regard to case in the query and, when the
 * FIND_BY_URL_CASE_SENSITIVITY setting is on, filter in Java for an exact match.
 */
package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.ConfigurationItem;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.BinaryVariantDAO;
import com.telmerex.util.BinaryVariantUtils;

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
 * The Java persistence API (JPA) implementation of the {@link BinaryVariantDAO} interface.
 */
@Component ( "JPABinaryVariantDAO" )
@Scope ( "prototype" )
public class JPABinaryVariantDAO extends JPABaseDAO implements BinaryVariantDAO
{

  // Per-instance SLF4J logger, used only for the debug messages in remove.
  private Logger log = LoggerFactory.getLogger ( JPABinaryVariantDAO.class );

  /**
   * Constructs a JPA Binary Variant DAO with a configured {@link EntityManagerFactory}.
   *
   * @param storageId
   *          the storage id.
   * @param entityManagerFactory
   *          entity manager factory.
   * @param storageName
   *          the storage name.
   */
  public JPABinaryVariantDAO ( final String storageId, final EntityManagerFactory entityManagerFactory, final String storageName )
  {
    // Delegates to the base DAO, which keeps the factory, storage id and name for the query and
    // persistence helpers used below.
    super ( storageId, entityManagerFactory, storageName );
  }

  /**
   * Constructs a JPA Binary Variant DAO with a given {@link EntityManager}.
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
  public JPABinaryVariantDAO ( final String storageId, final EntityManagerFactory entityManagerFactory, final EntityManager entityManager,
                               final String storageName )
  {
    // Same as the factory-only constructor, but also hands the base DAO an existing EntityManager.
    super ( storageId, entityManagerFactory, entityManager, storageName );
  }

  /**
   * @see com.telmerex.storage.dao.BinaryVariantDAO#findAll(int)
   * @param publicationId
   *          id of the publication containing the binary variants to be retrieved.
   * @return the binary variants list.
   * @throws StorageException
   *           when data access error happens...
   */
  @Override
  public List<BinaryVariant> findAll( final int publicationId ) throws StorageException
  {
    // The variant id is bound to a fixed literal passed as is, without normalizeVariantId, so only
    // rows stored under exactly that value come back for the publication.
    final StringBuilder queryBuilder = new StringBuilder ();
    queryBuilder.append ( "from BinaryVariant b where b.binaryVariantId.publicationId = :publicationId" );
    queryBuilder.append ( " and b.binaryVariantId.variantId= :variantId" );
    final Map<String, Object> queryParams = new HashMap<String, Object>();
    queryParams.put("publicationId", publicationId);
    queryParams.put("variantId", "[#def#]");
    final List<BinaryVariant> dbResults = executeQueryListResult ( queryBuilder.toString (), queryParams );
    // Entities are rewritten in place, so the returned list carries denormalized variant ids
    // rather than the stored form.
    denormalizeVariantIds ( dbResults );

    return dbResults;
  }

  /**
   * @see com.telmerex.storage.dao.BinaryVariantDAO#findAllVariants(int, String)
   * @param publicationId
   *          publication id
   * @param variantId
   *          variant id.
   * @return the list of all binary variants having the publication id and variant id.
   * @throws StorageException
   *           when data access error happens...
   */
  @Override
  public List<BinaryVariant> findAllVariants( final int publicationId, final String variantId ) throws StorageException
  {
    final StringBuilder queryBuilder = new StringBuilder ();
    queryBuilder.append ( "from BinaryVariant b where b.binaryVariantId.publicationId = :publicationId" );
    queryBuilder.append ( " and b.binaryVariantId.variantId = :variantId" );

    final Map<String, Object> queryParams = new HashMap<String, Object>();
    queryParams.put("publicationId", publicationId);
    // The stored column holds normalized ids, so the caller's id must be normalized before binding
    // or the equality test would miss rows.
    queryParams.put("variantId", BinaryVariantUtils.normalizeVariantId ( variantId ));
    final List<BinaryVariant> dbResults = executeQueryListResult ( queryBuilder.toString (), queryParams );
    denormalizeVariantIds ( dbResults );

    return dbResults;
  }

  @Override
  public BinaryVariant findByPrimaryKey( final int publicationId, final int itemId, final String variantId ) throws StorageException
  {
    final StringBuilder queryBuilder = new StringBuilder ( );
    queryBuilder.append ( "from BinaryVariant b where b.binaryVariantId.publicationId = :publicationId" );
    queryBuilder.append ( " and b.binaryVariantId.binaryId = :itemId" );
    queryBuilder.append ( " and b.binaryVariantId.variantId = :variantId" );

    final String normalizedVariantId = BinaryVariantUtils.normalizeVariantId ( variantId );
    final Map<String, Object> queryParams = new HashMap<String, Object>();
    queryParams.put("publicationId", publicationId);
    queryParams.put("itemId", itemId);
    queryParams.put("variantId", normalizedVariantId);

    // If no row is found and the result is null, denormalizeVariantId skips it and null is
    // returned to the caller.
    final BinaryVariant dbResult = (BinaryVariant) executeQuerySingleResult ( queryBuilder.toString (), queryParams );
    denormalizeVariantId ( dbResult );

    return dbResult;
  }

  @Override
  public List<BinaryVariant> findByPrimaryKey( final int publicationId, final int itemId ) throws StorageException
  {
    final StringBuilder queryBuilder = new StringBuilder ( );
    queryBuilder.append ( "from BinaryVariant b where b.binaryVariantId.publicationId = :publicationId" );
    // Without a variant id clause this returns every variant of the binary within the publication.
    queryBuilder.append ( " and b.binaryVariantId.binaryId = :itemId" );

    final Map<String, Object> queryParams = new HashMap<String, Object>();
    queryParams.put("publicationId", publicationId);
    queryParams.put("itemId", itemId);

    final List<BinaryVariant> dbResults = executeQueryListResult ( queryBuilder.toString (), queryParams );
    denormalizeVariantIds ( dbResults );

    return dbResults;
  }

  @Override
  public List<BinaryVariant> findByURL( final String urlPath ) throws StorageException
  {
    final StringBuilder queryBuilder = new StringBuilder ( );
    // Both sides are lowercased, so the database match ignores case; for example urlPath
    // /Img/A.png matches a stored /img/a.png.
    queryBuilder.append ( "from BinaryVariant b where lower(b.url) = :url" );
    final Map<String, Object> queryParams = new HashMap<String, Object>();
    queryParams.put("url", urlPath.toLowerCase());

    final Configuration storageConfiguration = StorageManagerFactory.getConfiguration ();
    // Defaults to false when the setting is absent, which leaves the case-insensitive query result
    // unfiltered.
    final boolean caseSensitiveFindByURL = ConfigurationHelper.getBooleanValue ( storageConfiguration, ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY, false );

    final List<BinaryVariant> filteredBinaries = new ArrayList<BinaryVariant> ( );
    final List<BinaryVariant> foundVariants = executeQueryListResult ( queryBuilder.toString (), queryParams );
    for ( final BinaryVariant binaryVariant : foundVariants )
    {
      // With case sensitivity on, the stored /img/a.png from the example is dropped because it
      // does not equal /Img/A.png exactly.
      if ( caseSensitiveFindByURL && !(binaryVariant.getUrl ().equals ( urlPath )) )
      {
        continue;
      }

      filteredBinaries.add ( binaryVariant );
    }

    // Only the entities kept by the filter are denormalized and returned.
    denormalizeVariantIds ( filteredBinaries );

    return filteredBinaries;
  }

  @Override
  public BinaryVariant findByURL( final int publicationId, final String urlPath ) throws StorageException
  {
    final StringBuilder queryBuilder = new StringBuilder ();
    queryBuilder.append ( "from BinaryVariant b where b.binaryVariantId.publicationId = :publicationId" );
    queryBuilder.append ( " and lower(b.url) = :url" );
    final Map<String, Object> queryParams = new HashMap<String, Object>();
    queryParams.put("publicationId", publicationId);
    queryParams.put("url",  urlPath.toLowerCase());

    final List<BinaryVariant> foundVariants = executeQueryListResult ( queryBuilder.toString (), queryParams );
    final Configuration storageConfiguration = StorageManagerFactory.getConfiguration ();
    final boolean caseSensitiveFindByURL = ConfigurationHelper.getBooleanValue ( storageConfiguration,
                                                             ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY, false );
    // Returns the first row, in query order, that passes the case rule; any further matches are
    // ignored.
    for ( final BinaryVariant binaryVariant : foundVariants )
    {
      if (!caseSensitiveFindByURL || binaryVariant.getUrl ().equals ( urlPath ))
      {
          denormalizeVariantId ( binaryVariant );
          return binaryVariant;
      }
    }

    // Null when no row matched at all, or when none matched exactly under case sensitivity.
    return null;
  }

  @Override
  public void remove( final int publicationId, final int itemId, final String variantId ) throws StorageException
  {
    // Flushes pending changes first so that the lookup below sees entities created or changed
    // earlier in this persistence context.
    flush();
    final BinaryVariant foundBinaryVariant = findByPrimaryKey(publicationId, itemId, variantId);
    if (foundBinaryVariant != null)
    {
      this.log.debug ( "Removing binary variant from storage" );

      // The lookup denormalized the variant ID; restore the stored form before removing.
      foundBinaryVariant.getBinaryVariantId().setVariantId( BinaryVariantUtils.normalizeVariantId( variantId ) );
      remove(foundBinaryVariant);
      // A second flush pushes the removal to the database before the method returns.
      flush();
    }
    else
    {
      this.log.debug ( "Could not find binary variant to remove from storage" );
    }
  }

  @Override
  public void store( final BinaryVariant binaryVariant ) throws StorageException
  {
    // Mutates the caller's entity: the binary meta reference is cleared and the variant id is
    // replaced by its normalized form before create persists it.
    binaryVariant.setBinaryMeta ( null );
    final String variantId = binaryVariant.getBinaryVariantId().getNormalizedVariantId();
    binaryVariant.getBinaryVariantId().setVariantId ( variantId );
    this.create ( binaryVariant );
  }

  // Converts one entity's variant id to the caller-facing form in place; a null entity is skipped,
  // so single-result lookups that found nothing pass through.
  private static void denormalizeVariantId( final BinaryVariant binaryVariant )
  {
    if ( binaryVariant != null )
    {
      final String variantId = binaryVariant.getBinaryVariantId().getVariantId();
      binaryVariant.getBinaryVariantId().setVariantId ( BinaryVariantUtils.denormalizeVariantId ( variantId ) );
    }
  }

  // Null-safe loop over a result list; an empty list is left untouched.
  private static void denormalizeVariantIds( final List<BinaryVariant> binaryVariants )
  {
    if ( binaryVariants != null )
    {
      for ( final BinaryVariant binaryVariant : binaryVariants )
      {
        denormalizeVariantId ( binaryVariant );
      }
    }
  }
}
