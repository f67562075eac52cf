package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.BinaryContent;
import com.telmerex.storage.dao.BinaryContentDAO;
import com.telmerex.util.BinaryVariantUtils;

import java.util.ArrayList;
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
 * Binary Content DAO API that stores the binary files in one big table.
 */
@Component("JPABinaryContentDAO")
@Scope("prototype")
public class JPABinaryContentDAO extends JPABaseDAO implements BinaryContentDAO {

    private static final Logger LOG = LoggerFactory.getLogger(JPABinaryContentDAO.class);


    /**
     * Constructs the DAO with the specified storage Id, entity manager factory and storage name.
     *
     * @param storageId             storage Id
     * @param entityManagerFactory  entity manager factory
     * @param storageName           storage name
     */
    public JPABinaryContentDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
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
     * @param storageName for storage name
     */
    public JPABinaryContentDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName) {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }

	/**
	 * The variant Id is stored in normalized form, and lookups normalize their argument the same
	 * way, so both sides must go through normalizeVariantId. A new instance is stored, so the
	 * caller's object keeps its own variant Id.
	 */
	public void create(BinaryContent binaryContent, String relativePath) throws StorageException {
		String variantId = BinaryVariantUtils.normalizeVariantId(binaryContent.getVariantId());
		BinaryContent bc = new BinaryContent(binaryContent.getPublicationId(), binaryContent.
				getBinaryId(), variantId, binaryContent.getContent());
		super.create(bc);
        flush();
	}

	/**
	 * Normalizes the variant Id exactly as create does, so the update hits the same stored row.
	 */
	public void update(BinaryContent binaryContent, String originalRelativePath, String newRelativePath) 
			throws StorageException {
		String variantId = BinaryVariantUtils.normalizeVariantId(binaryContent.getVariantId());
		BinaryContent bc = new BinaryContent(binaryContent.getPublicationId(), binaryContent.
				getBinaryId(), variantId, binaryContent.getContent());
		super.update(bc);
        flush();
	}

	/**
	 * A missing row is only logged at debug level, not treated as an error.
	 */
	public void remove(int publicationId, int binaryId, String variantId, String relativePath)
	throws StorageException {
		// Passes the raw variant Id because findByPrimaryKey normalizes it itself.
		BinaryContent foundBinaryContent = findByPrimaryKey(publicationId, binaryId, variantId);
        if (foundBinaryContent != null) {
            LOG.debug("Removing binaryContent from storage.");
            // The found instance carries the denormalized variant Id, so the entity to remove is
            // rebuilt with the normalized one to match the stored key.
            String normalizedVariantId = BinaryVariantUtils.normalizeVariantId(variantId);
            BinaryContent bc = new BinaryContent(publicationId, binaryId, normalizedVariantId,
            		foundBinaryContent.getContent());
            super.remove(bc);
        } else {
            LOG.debug("Could not find binaryContent to remove from storage");
        }
	}

	/**
	 * Returns a new instance holding the variant Id as the caller gave it, never the stored
	 * normalized form. A null query result is returned as null.
	 */
	public BinaryContent findByPrimaryKey(int publicationId, int binaryId, String variantId) 
			throws StorageException {
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("publicationId", publicationId);
		queryParams.put("binaryId", binaryId);
		//We're looking for the variant content, but those was stored normalized
		queryParams.put("variantId", BinaryVariantUtils.normalizeVariantId(variantId));
		BinaryContent dbResult = executeQuerySingleResult("from BinaryContent bc where"
				+ " bc.publicationId = :publicationId and bc.binaryId = :binaryId and bc.variantId = :variantId", queryParams);
		BinaryContent detached = denormalizeVariantId(dbResult);
		return detached;
	}

	/**
	 * Lists all binaries of one publication, each rebuilt with its variant Id denormalized, in a
	 * new ArrayList in query order.
	 */
	@SuppressWarnings("unchecked")
	public Collection<BinaryContent> findAll(int publicationId) throws StorageException {
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("publicationId", publicationId);
		Collection<BinaryContent> dbResults = executeQueryListResult("from " +
				"BinaryContent bc where bc.publicationId = :publicationId", queryParams);
		Collection<BinaryContent> detached = denormalizeVariantIds(dbResults);
		return detached;
	}
	
	/**
	 * Returns a new instance of the BinaryContent object where the variant Id has been denormalized, 
	 * so to the state the user initially put it in.
	 * @param binaryContent the stored binary content, may be null
	 * @return the denormalized copy, or null when the input is null
	 */
	private static BinaryContent denormalizeVariantId(BinaryContent binaryContent) {
		if (binaryContent != null) {
			String variantId = binaryContent.getVariantId();
			String denormalizedVariantId = BinaryVariantUtils.denormalizeVariantId(variantId);
			BinaryContent bc = new BinaryContent(binaryContent.getPublicationId(), binaryContent.
					getBinaryId(), denormalizedVariantId, binaryContent.getContent());
			return bc;
		}
		return null;
	}

	/**
	 * Returns new instances of the BinaryContents object where the variant Ids have been denormalized, 
	 * so to the state the user initially put it in.
	 * @param binaryContents the stored binary contents, may be null
	 * @return the denormalized copies, or null when the input is null
	 */
	private static Collection<BinaryContent> denormalizeVariantIds(Collection<BinaryContent> binaryContents) {
		if (binaryContents != null) {
			Collection<BinaryContent> detached = new ArrayList<BinaryContent>();
			// A null element stays null in the result.
			for (BinaryContent binaryContent : binaryContents) {
				detached.add(denormalizeVariantId(binaryContent));
			}
			return detached;
		}
		return null;
	}
}
