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
 * The JPA Binary Variant DAO is used to found out the url for a specific type and variant.
 */
@Component("JPABinaryVariantDAO")
@Scope("prototype")
public class JPABinaryVariantDAO extends JPABaseDAO implements BinaryVariantDAO {

    private static final Logger LOG = LoggerFactory.getLogger(JPABinaryVariantDAO.class);

    /**
     * Constructs the DAO with associated storage Id, entity manager factory and storage name.
     *
     * @param storageId             storage Id
     * @param entityManagerFactory  entity manager factory
     * @param storageName           the storage name
     */
    public JPABinaryVariantDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, entityManagerFactory, storageName);
    }

    /**
     * Constructs a DAO with the specified storage Id, entity manager factory, transactional em and storage name.
     * In this case, the logical transaction management is leveraged over the provided entity manager.
     * This means line flushing of intermediary states etc, if the em is not closed when passed (technically).
     *
     * @param storageId             storage Id
     * @param entityManagerFactory  entity manager factory
     * @param entityManager         transactional entity manager
     * @param storageName           the storage name
     */
    public JPABinaryVariantDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName) {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }

    @SuppressWarnings("unchecked")
    public List<BinaryVariant> findAll(int publicationId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        // This literal is bound as it stands, without normalizeVariantId, so it must already equal
        // the stored form.
        queryParams.put("variantId", "[#def#]");


        List<BinaryVariant> dbResults = executeQueryListResult("from " +
                "BinaryVariant b where b.binaryVariantId.publicationId" +
                " = :publicationId and b.binaryVariantId.variantId= :variantId", queryParams);
        
        //Denormalize variantID
        denormalizeVariantIds(dbResults);
        // The returned entities were changed in place to the denormalized variant id; they are not
        // copies.
        return dbResults;
    }

    /**
     * Finds BinaryVariants for a publication and variant.
     *
     * @param publicationId
     * @param variantId the original variant Id to be searched; it will be normalized before it is used.
     * @return list of BinaryVariant
     */
    @SuppressWarnings("unchecked")
	public List<BinaryVariant> findAllVariants(int publicationId, String variantId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        // Normalized to match the form in which variant ids are stored.
        queryParams.put("variantId", BinaryVariantUtils.normalizeVariantId(variantId));

        List<BinaryVariant> dbResults = executeQueryListResult("from " +
                "BinaryVariant b where b.binaryVariantId.publicationId" +
                " = :publicationId and b.binaryVariantId.variantId = :variantId", queryParams);
        
        //Denormalize variantID
        denormalizeVariantIds(dbResults);
        return dbResults;
    }

    /**
     * Finds BinaryVariant for a publication, item and variant.
     *
     * @param publicationId
     * @param itemId
     * @param variantId the original variant Id to be searched; it will be normalized before it is used.
     * @return BinaryVariant
     */
	public BinaryVariant findByPrimaryKey(final int publicationId, final int itemId, final String variantId) 
			throws StorageException {
		// Normalized once and used as the query parameter.
		String normalizedVariantId = BinaryVariantUtils.normalizeVariantId(variantId);
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("itemId", itemId);
        queryParams.put("variantId", normalizedVariantId);

        BinaryVariant dbResult = executeQuerySingleResult("from " +
                "BinaryVariant b where b.binaryVariantId.publicationId" +
                " = :publicationId and b.binaryVariantId.binaryId = :itemId and b.binaryVariantId.variantId" +
                " = :variantId", queryParams);
        
        //Denormalize variantID
        denormalizeVariantId(dbResult);
        // dbResult may be null; denormalizeVariantId ignores null.
        return dbResult;
    }

    /**
     * Find a <code>BinaryVariant</code> by the <code>publicationId</code> and the <code>itemId</code>.
     *
     * @param publicationId
     * @param itemId
     * @return List of Binary Variant
     */
    @SuppressWarnings("unchecked")
    public List<BinaryVariant> findByPrimaryKey(final int publicationId, final int itemId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("itemId", itemId);

        // Returns every variant of the item, whatever its variant id.
        List<BinaryVariant> dbResults = executeQueryListResult("from " +
                "BinaryVariant b where b.binaryVariantId.publicationId" +
                " = :publicationId and b.binaryVariantId.binaryId = :itemId", queryParams);
        
        //Denormalize variantIDs
        denormalizeVariantIds(dbResults);
        return dbResults;
    }

    /**
     * Finds a <code>BinaryVariant</code> by the <code>urlPath</code>. Case-sensitivity
     * of the search will be determined by the <code>FIND_BY_URL_CASE_SENSITIVITY</code>
     * configuration setting.
     *
     * @param urlPath   the <code>url</code> to look for.
     * @return          the <code>BinaryVariant</code>
     */
    public List<BinaryVariant> findByURL(final String urlPath) throws StorageException {

        Map<String, Object> queryParams = new HashMap<String, Object>();
        // Lower-cased to match lower(b.url) in the query; the original urlPath is kept for the
        // exact comparison below. A null urlPath throws NullPointerException here.
        queryParams.put("url", urlPath.toLowerCase());

        Configuration storageConfiguration = StorageManagerFactory.getConfiguration();
        // false is passed as the default, giving case-insensitive matching.
        boolean caseSensitiveFindByURL =  ConfigurationHelper.getBooleanValue(storageConfiguration,
                                ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY, false);

        // the query matches case-insensitively; case-sensitive filtering happens afterwards
        List<BinaryVariant> foundVariants = executeQueryListResult("from "
                + "BinaryVariant b where lower(b.url) = :url", queryParams);


        List<BinaryVariant> filteredBinaries = new ArrayList<BinaryVariant>();

        for (BinaryVariant binaryVariant : foundVariants) {
            // With case sensitivity on, rows differing from urlPath only by case are dropped. With
            // it off, every queried row is kept, so several URLs differing only by case can be
            // returned.
            if(caseSensitiveFindByURL && !binaryVariant.getUrl().equals(urlPath)){
                continue;
            }
            filteredBinaries.add(binaryVariant);
        }
        //Denormalize variantIDs
        denormalizeVariantIds(filteredBinaries);
        return filteredBinaries;
    }

    /**
     * Finds a <code>BinaryVariant</code> by the <code>urlPath</code>.
     * Case-sensitivity is determined by the <code>FIND_BY_URL_CASE_SENSITIVITY</code> configuration setting.
     *
     * @param publicationId the publication ID.
     * @param urlPath       the URL.
     * @return              the matching BinaryVariant or null.
     * @throws StorageException     if the BinaryVariant could not be loaded
     */
    public BinaryVariant findByURL(int publicationId, String urlPath) throws StorageException {

        final Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("url", urlPath.toLowerCase());


        // the query matches case-insensitively; case-sensitive check happens afterwards
        List<BinaryVariant> foundVariants = executeQueryListResult("from "
                + "BinaryVariant b where b.binaryVariantId.publicationId"
                + " = :publicationId and lower(b.url) = :url", queryParams);

        Configuration storageConfiguration = StorageManagerFactory.getConfiguration();
        boolean caseSensitiveFindByURL = ConfigurationHelper.getBooleanValue(storageConfiguration,
                ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY, false);
        // The first accepted row in query order is returned; the query sets no ordering.
        for (BinaryVariant binaryVariant : foundVariants) {
            if (!caseSensitiveFindByURL || binaryVariant.getUrl().equals(urlPath)) {
                denormalizeVariantId(binaryVariant);
                return binaryVariant;
            }
        }

        // Null when no row passes the case check, even if the query returned rows.
        return null;
    }

    /**
     * Removes a <code>BinaryVariant</code> by the <code>publicationId</code>, <code>id</code> and
     * <code>variantId</code>.
     *
     * @param publicationId the publication ID.
     * @param itemId        the component/multimedia ID.
     * @param variantId     the variant ID.
     * @throws StorageException if the multimedia could not be removed
     *
     */
    public void remove(final int publicationId, final int itemId, final String variantId) throws StorageException {
        // Pending changes are flushed first so the lookup sees them.
        flush();
        BinaryVariant foundBinaryVariant = findByPrimaryKey(publicationId, itemId, variantId);
        if (foundBinaryVariant != null) {
            LOG.debug("Removing binary variant from storage");
            //We need to remove the key normalized
            foundBinaryVariant.getBinaryVariantId().setVariantId(BinaryVariantUtils.normalizeVariantId(variantId));
            remove(foundBinaryVariant);
            flush();
        } else {
            LOG.debug("Could not find binary variant to remove from storage");
        }
    }

    /**
     * Changes the caller's object: clears its binary meta and normalizes its variant id before
     * create.
     */
    public void store(BinaryVariant binaryVariant) throws StorageException {
    	binaryVariant.setBinaryMeta(null);
    	String variantId = binaryVariant.getBinaryVariantId().getNormalizedVariantId();
    	binaryVariant.getBinaryVariantId().setVariantId(variantId);
    	create(binaryVariant);
    }

    /**
     * BinaryVariants are stored with a normalized variant id; this restores
     * the variant id to its denormalized form.
     * @param binaryVariant the binary variant, may be null
     */
    private static void denormalizeVariantId(BinaryVariant binaryVariant) {
    	if (binaryVariant != null) {
	    	// Changes the entity in place rather than copying it.
	    	String variantId = binaryVariant.getBinaryVariantId().getVariantId();
		    binaryVariant.getBinaryVariantId().setVariantId(BinaryVariantUtils.denormalizeVariantId(variantId));
    	}
    }

	/**
	 * A null list is ignored.
	 */
	private static void denormalizeVariantIds(List<BinaryVariant> binaryVariants) {
		if (binaryVariants != null) {
	    	for (BinaryVariant binaryVariant : binaryVariants) {
	    		denormalizeVariantId(binaryVariant);
	    	}
    	}
	}

}
