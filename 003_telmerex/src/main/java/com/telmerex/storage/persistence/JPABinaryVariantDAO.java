package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.ConfigurationItem;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.BinaryVariantDAO;
import com.telmerex.storage.namespace.NamespaceResolver;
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
 * The {@code JPABinaryVariantDAO} class represents a concrete implementation of
 * the {@link BinaryVariantDAO} interface using the Java Persistence API (JPA).
 * 
 */
@Component("JPABinaryVariantDAO")
@Scope("prototype")
public class JPABinaryVariantDAO extends JPABaseDAO implements BinaryVariantDAO {
  /**
   * Variant ids are stored in normalized form and handed back denormalized. Every finder below
   * rewrites the variant id on the entities it returns, in place.
   */
  private static final Logger LOG = LoggerFactory
      .getLogger(JPABinaryVariantDAO.class);

  public JPABinaryVariantDAO(String storageId,
      EntityManagerFactory entityManagerFactory, String storageName) {
    super(storageId, entityManagerFactory, storageName);
  }

  // Variant that reuses an existing EntityManager
  public JPABinaryVariantDAO(String storageId,
      EntityManagerFactory entityManagerFactory, EntityManager entityManager,
      String storageName) {
    super(storageId, entityManagerFactory, entityManager, storageName);
  }

  /**
   * Find all the binary variants of the specified binary based on the publication
   * 
   * @param publicationId
   *            - the id of the publication for the binary variants to find
   * @return A list of binary variants for the specified publication, the list may be empty
   * @throws StorageException - on failure to find the binary variants
   * @see com.telmerex.storage.dao.BinaryVariantDAO#findAll(int)
   */
  @Override
  public List<BinaryVariant> findAll(int publicationId)
      throws StorageException {
    // Matches the current component namespace and publication, and only rows whose stored variant
    // id equals the fixed literal below. That literal is not passed through normalizeVariantId.
    Map<String, Object> queryParams = new HashMap<String, Object>();
    queryParams.put("namespaceId",
        NamespaceResolver.INSTANCE.getComponentNamespaceId());
    queryParams.put("publicationId", publicationId);
    queryParams.put("variantId", "[#def#]");

    List<BinaryVariant> dbResults = executeQueryListResult(
        "from BinaryVariant b where b.binaryVariantId.namespaceId = :namespaceId and b.binaryVariantId.publicationId = :publicationId and b.binaryVariantId.variantId= :variantId",
        queryParams);
    
    // Rewrites ids on the returned entities themselves. An empty list comes back unchanged.
    denormalizeVariantIds(dbResults);
    return dbResults;
  }

  /**
   * Find all the binary variants of the specified binary based on the publication and variant identifier
   * 
   * @param publicationId
   *            - the id of the publication for the binary variants to find
   * @param variantId
   *            - the id of the binary variants to find
   * @return A list of binary variants for the specified publication with the
   *         specified variant identifier, the list can be empty
   * @throws StorageException - on failure to find the binary variants
   * @see com.telmerex.storage.dao.BinaryVariantDAO#findAllVariants(int, String)
   */
  @Override
  public List<BinaryVariant> findAllVariants(int publicationId, String variantId)
      throws StorageException {
    Map<String, Object> queryParams = new HashMap<String, Object>();
    queryParams.put("namespaceId",
        NamespaceResolver.INSTANCE.getComponentNamespaceId());
    queryParams.put("publicationId", publicationId);
    // Stored ids are normalized, so the argument is normalized too before it is compared.
    queryParams.put("variantId", BinaryVariantUtils.normalizeVariantId(variantId));

    List<BinaryVariant> dbResults = executeQueryListResult(
        "from BinaryVariant b where b.binaryVariantId.publicationId = :publicationId and b.binaryVariantId.namespaceId = :namespaceId and b.binaryVariantId.variantId = :variantId",
        queryParams);
    
    denormalizeVariantIds(dbResults);
    return dbResults;
  }

  /**
   * Find the binary variant for the specified binary based on the primary
   * attributes
   * 
   * @param publicationId
   *            - the id of the publication for the binary variant to find
   * @param itemId
   *            - the id of the binary variant to find
   * @param variantId
   *            - the id of the variant to find
   * @return A variant of the specified binary, the return value may be null
   * @throws StorageException - on failure to find the binary variant
   * @see com.telmerex.storage.dao.BinaryVariantDAO#findByPrimaryKey(int, int, String)
   */
  @Override
  public BinaryVariant findByPrimaryKey(int publicationId, int itemId,
      String variantId) throws StorageException {
    // Normalize variantId
    variantId = BinaryVariantUtils.normalizeVariantId(variantId);

    Map<String, Object> queryParams = new HashMap<String, Object>();
    queryParams.put("namespaceId",
        NamespaceResolver.INSTANCE.getComponentNamespaceId());
    queryParams.put("publicationId", publicationId);
    queryParams.put("itemId", itemId);
    queryParams.put("variantId", variantId);

    // Null when no row matches all four keys. denormalizeVariantId accepts null, so no check is
    // needed before it.
    BinaryVariant dbResult = (BinaryVariant) executeQuerySingleResult(
        "from BinaryVariant b where b.binaryVariantId.namespaceId = :namespaceId and b.binaryVariantId.publicationId = :publicationId and b.binaryVariantId.binaryId = :itemId and b.binaryVariantId.variantId = :variantId",
        queryParams);
    denormalizeVariantId(dbResult);

    return dbResult;
  }

  /**
   * Find all binary variants for the specified binary based on the binary identifier
   * 
   * @param publicationId
   *            - the id of the publication for the binary variants to find
   * @param itemId
   *            - the id of the binary variants to find
   * @return A list of binary variants of the specified binary, the list may be empty
   * @throws StorageException - on failure to find the binary variants
   * @see com.telmerex.storage.dao.BinaryVariantDAO#findByPrimaryKey(int, int)
   */
  @Override
  public List<BinaryVariant> findByPrimaryKey(int publicationId, int itemId)
      throws StorageException {
    Map<String, Object> queryParams = new HashMap<String, Object>();
    queryParams.put("namespaceId",
        NamespaceResolver.INSTANCE.getComponentNamespaceId());
    queryParams.put("publicationId", publicationId);
    queryParams.put("itemId", itemId);

    List<BinaryVariant> dbResults = executeQueryListResult(
        "from BinaryVariant b where b.binaryVariantId.namespaceId = :namespaceId  and b.binaryVariantId.publicationId = :publicationId and b.binaryVariantId.binaryId = :itemId",
        queryParams);
    
    denormalizeVariantIds(dbResults);
    return dbResults;
  }

  /**
   * Find all binary variants based on the specified URL path
   * 
   * @param urlPath
   *          - the url path to use for the search
   * @return A list of binary variants of the specified URL path, the list may be empty
   * @throws StorageException - on failure to find the binary variants
   * @see com.telmerex.storage.dao.BinaryVariantDAO#findByURL(java.lang.String)
   */
  @Override
  public List<BinaryVariant> findByURL(String urlPath) throws StorageException {

    Map<String, Object> queryParams = new HashMap<String, Object>();
    // Both sides are lowercased, so the database match ignores case. For example, a stored
    // '/Img/A.png' matches a request for '/img/a.png'. A null urlPath throws NullPointerException
    // here.
    queryParams.put("url", urlPath.toLowerCase());

    // Should we use case sensitivity
    Configuration storageConfiguration = StorageManagerFactory.getConfiguration();
    // Defaults to false when the item is not configured. When true, rows whose url differs in case
    // from urlPath are dropped after the query.
    boolean caseSensitiveFindByURL = ConfigurationHelper.getBooleanValue(
        storageConfiguration, ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY,
        false);

    List<BinaryVariant> filteredBinaries = new ArrayList<BinaryVariant>();
    List<BinaryVariant> foundVariants = executeQueryListResult(
        "from BinaryVariant b where lower(b.url) = :url", queryParams);
    
    // The query has already matched ignoring case, so only the exact-case check is left to do
    // here.
    for (BinaryVariant binaryVariant : foundVariants) {
      if (caseSensitiveFindByURL) {
        if (!binaryVariant.getUrl().equals(urlPath)) {
          continue;
        }
      }

      filteredBinaries.add(binaryVariant);
    }
    
    // Only the kept rows are denormalized. Dropped rows are left as the query returned them.
    denormalizeVariantIds(filteredBinaries);
    return filteredBinaries;
  }

  /**
   * Find the binary variant based on the specified URL path
   * 
   * @param publicationId
   *          - the id of the publication to be searched
   * @param urlPath
   *          - the url path to use for the search
   * @return The binary variant of the specified URL path, or null if none matches
   * @throws StorageException - on failure to find the binary variant
   * @see com.telmerex.storage.dao.BinaryVariantDAO#findByURL(int, java.lang.String)
   */
  @Override
  public BinaryVariant findByURL(int publicationId, String urlPath)
      throws StorageException {

    Map<String, Object> queryParams = new HashMap<String, Object>();
    queryParams.put("namespaceId",
        NamespaceResolver.INSTANCE.getComponentNamespaceId());
    queryParams.put("publicationId", publicationId);
    queryParams.put("url", urlPath.toLowerCase());

    // Unlike the single-argument overload, this lookup is scoped to the namespace and publication.
    BinaryVariant binaryVariant = (BinaryVariant) executeQuerySingleResult(
        "from BinaryVariant b where b.binaryVariantId.namespaceId = :namespaceId and b.binaryVariantId.publicationId = :publicationId and lower(b.url) = :url",
        queryParams);

    if (binaryVariant != null) {
      // Should we use case sensitivity
      Configuration storageConfiguration = StorageManagerFactory
          .getConfiguration();
      boolean caseSensitiveFindByURL = ConfigurationHelper.getBooleanValue(
          storageConfiguration,
          ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY, false);

      // With case sensitivity on, a hit whose stored url differs in case from urlPath is reported
      // as no match (null).
      if (caseSensitiveFindByURL) {
        if (!binaryVariant.getUrl().equals(urlPath)) {
          return null;
        }
      }
      
      denormalizeVariantId(binaryVariant);
    }

    return binaryVariant;
  }

  /**
   * Remove the binary variant
   * 
   * @param publicationId
   *            - the id of the publication for the binary variant to remove
   * @param itemId
   *            - the id of the binary variant to find
   * @param variantId
   *            - the id of the variant to find
   * @see com.telmerex.storage.dao.BinaryVariantDAO#remove(int, int, java.lang.String)
   */
  @Override
  public void remove(int publicationId, int itemId, String variantId)
      throws StorageException {
    // Flushes before the lookup, and again once the entity has been removed.
    flush();
    BinaryVariant foundBinaryVariant = findByPrimaryKey(publicationId, itemId,
        variantId);

    if (foundBinaryVariant != null) {
      LOG.debug("Removing binary variant from storage");
      // The lookup above rewrote this entity's variant id to its denormalized form. The normalized
      // form, as stored, is put back before removal.
      foundBinaryVariant.getBinaryVariantId().setVariantId(BinaryVariantUtils.normalizeVariantId(variantId));
      remove(foundBinaryVariant);
      flush();
    } else {
      // A missing variant is not an error. It is only logged.
      LOG.debug("Could not find binary variant to remove from storage");
    }
  }

  /**
   * Store a binary variant
   * 
   * @param binaryVariant - the binary variant to store
   * @see com.telmerex.storage.dao.BinaryVariantDAO#store(com.telmerex.storage.BinaryVariant)
   */
  @Override
  public void store(BinaryVariant binaryVariant) throws StorageException {
    // Clears the binary meta on the caller's object, so the variant is created without it.
    binaryVariant.setBinaryMeta(null);
    
    // Stored in normalized form, because the finders compare against normalized ids.
    String variantId = binaryVariant.getBinaryVariantId().getNormalizedVariantId();
    binaryVariant.getBinaryVariantId().setVariantId(variantId);

    create(binaryVariant);
  }
  
  /**
   * Null is ignored. Otherwise the entity's variant id is replaced in place.
   */
  private static void denormalizeVariantId(BinaryVariant binaryVariant) {
    if (binaryVariant != null) {
      String variantId = binaryVariant.getBinaryVariantId().getVariantId();
      binaryVariant.getBinaryVariantId().setVariantId(BinaryVariantUtils.denormalizeVariantId(variantId));
    }
  }
  
  /**
   * A null list is ignored, and so is an empty one.
   */
  private static void denormalizeVariantIds(List<BinaryVariant> binaryVariants) {
    if (binaryVariants != null) {
      for (BinaryVariant binaryVariant : binaryVariants) {
        denormalizeVariantId(binaryVariant);
      }
    }
  }
}
