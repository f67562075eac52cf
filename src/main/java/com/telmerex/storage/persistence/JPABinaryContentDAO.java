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
 * The {@code JPABinaryContentDAO} class represents a concrete implementation of the {@link BinaryContentDAO} interface
 * using the Java Persistence API (JPA).
 *
 */
@Component("JPABinaryContentDAO")
@Scope("prototype")
public class JPABinaryContentDAO extends JPABaseDAO implements BinaryContentDAO {

    private static final Logger LOG = LoggerFactory.getLogger(JPABinaryContentDAO.class);

    public JPABinaryContentDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, entityManagerFactory, storageName);
    }

    // Variant that reuses an existing EntityManager
    public JPABinaryContentDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName) {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }

    /**
     * Create the binary content information in the database
     * 
     * @param binaryContent - the binary content to store
     * @param relativePath - the file system path to use
     * @throws StorageException - on write failure
     * @see com.telmerex.storage.dao.BinaryContentDAO#create(com.telmerex.storage.BinaryContent, java.lang.String)
     */
    @Override
    public void create(BinaryContent binaryContent, String relativePath) throws StorageException {
        // Variant ids are stored in normalized form. findByPrimaryKey normalizes its argument the
        // same way, so rows written here can be found again.
        String variantId = BinaryVariantUtils.normalizeVariantId(binaryContent.getVariantId());
        // A new BinaryContent is built so the caller's object keeps its own variant id.
        // relativePath is not used by this database implementation.
        BinaryContent bc = new BinaryContent(binaryContent.getNamespaceId(), binaryContent.getPublicationId(), binaryContent.getBinaryId(), variantId, binaryContent.getContent());
        super.create(bc);
        // Flushed straight after the write so that later queries on this DAO see the new row.
        flush();
    }

    /**
     * Update the binary content information in the database
     * 
     * @param binaryContent - the binary content to store
     * @param originalRelativePath - the existing file system path to use
     * @param newRelativePath - the new file system path to use
     * @throws StorageException - on write failure
     * @see com.telmerex.storage.dao.BinaryContentDAO#update(com.telmerex.storage.BinaryContent, java.lang.String, java.lang.String)
     */
    @Override
    public void update(BinaryContent binaryContent, String originalRelativePath, String newRelativePath) throws StorageException {
      String variantId = BinaryVariantUtils.normalizeVariantId(binaryContent.getVariantId());
      BinaryContent bc = new BinaryContent(binaryContent.getNamespaceId(), binaryContent.getPublicationId(), binaryContent.getBinaryId(), variantId, binaryContent.getContent());
      // Looks up the stored row to reuse its entity id. The result is a detached copy, but it
      // carries the stored entity id.
      BinaryContent found = findByPrimaryKey(binaryContent.getPublicationId(), binaryContent.getBinaryId(), variantId);
      // When no row exists the entity id stays null, and super.update receives an entity without
      // an id.
      bc.setEntityId(found == null ? null : found.getEntityId());
      super.update(bc);
      flush();
    }

    /**
     * Remove the binary content information from the database
     * 
     * @param publicationId - the id of the publication for the binary to remove
     * @param binaryId - the id of the binary content to be removed
     * @param variantId - the id of the variant to be removed
     * @throws StorageException - on write failure
     * @see com.telmerex.storage.dao.BinaryContentDAO#remove(int, int, java.lang.String, java.lang.String)
     */
    @Override
    public void remove(int publicationId, int binaryId, String variantId, String relativePath) throws StorageException
    {
        // findByPrimaryKey normalizes the variant id itself, so the raw argument is passed here.
        BinaryContent foundBinaryContent = findByPrimaryKey(publicationId, binaryId, variantId);

        if (foundBinaryContent != null) {
            LOG.debug("Removing binaryContent from storage.");
            String normalizedVariantId = BinaryVariantUtils.normalizeVariantId(variantId);
            // Rebuilt with the normalized variant id, because the found copy holds the
            // denormalized one. The namespace comes from this DAO, not from the stored row.
            BinaryContent bc = new BinaryContent(getNamespaceId(), publicationId, binaryId, normalizedVariantId, foundBinaryContent.getContent());
            // Copying the found entity id makes the rebuilt object refer to the stored row.
            bc.setEntityId(foundBinaryContent.getEntityId());
            super.remove(bc);
        }
        else {
            // A missing row is not an error; nothing is removed.
            LOG.debug("Could not find binaryContent to remove from storage");
        }
    }

    /**
     * Find the binary content information based on the primary key
     * 
     * @param publicationId - the id of the publication for the binary to find
     * @param binaryId - the id of the binary content to be found
     * @param variantId - the id of the variant to be found
     * @return BinaryContent if found, otherwise null
     * @throws StorageException - on database failure
     * @see com.telmerex.storage.dao.BinaryContentDAO#findByPrimaryKey(int, int, java.lang.String)
     */
    @Override
    public BinaryContent findByPrimaryKey(int publicationId, int binaryId, String variantId) throws StorageException
    {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", this.getNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("binaryId", binaryId);
        queryParams.put("variantId", BinaryVariantUtils.normalizeVariantId(variantId));

        // Matches on namespace, publication, binary and normalized variant id. The result may be
        // null.
        BinaryContent dbResult = (BinaryContent) this.executeQuerySingleResult("from BinaryContent bc where bc.namespaceId = :namespaceId and bc.namespaceId = :namespaceId and bc.publicationId = :publicationId and bc.binaryId = :binaryId and bc.variantId = :variantId", queryParams);
        // Returns a copy with the denormalized variant id, so the queried entity itself is left
        // unchanged.
        BinaryContent detached = denormalizeVariantId(dbResult);

        return detached;
    }

    /**
     * Find all the binary content information for a publication
     * 
     * @param publicationId - the id of the publication for the binary to find
     * @return Collection of BinaryContent (possibly empty)
     * @throws StorageException - on database failure
     * @see com.telmerex.storage.dao.BinaryContentDAO#findAll(int)
     */
    @Override
    public Collection<BinaryContent> findAll(int publicationId) throws StorageException
    {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", this.getNamespaceId());
        queryParams.put("publicationId", publicationId);

        Collection<BinaryContent> dbResults = this.executeQueryListResult("from BinaryContent bc where bc.namespaceId = :namespaceId and bc.publicationId = :publicationId", queryParams);
        // Every row is copied the same way, keeping the query's result order.
        Collection<BinaryContent> detached = denormalizeVariantIds(dbResults);
        
        return detached;
    }
    
    /**
     * Always returns a new object or null, and never alters its argument. The entity id is copied
     * so the result can still be passed to update or remove.
     */
    private static BinaryContent denormalizeVariantId(BinaryContent binaryContent) {
        if (binaryContent != null) {
            String variantId = binaryContent.getVariantId();
            String denormalizedVariantId = BinaryVariantUtils.denormalizeVariantId(variantId);
            BinaryContent bc = new BinaryContent(binaryContent.getNamespaceId(), binaryContent.getPublicationId(), binaryContent.getBinaryId(), denormalizedVariantId, binaryContent.getContent());
            bc.setEntityId(binaryContent.getEntityId());
            return bc;
        }
        
        return null;
    }
    
    /**
     * A null collection gives null. An empty one gives an empty ArrayList.
     */
    private static Collection<BinaryContent> denormalizeVariantIds(Collection<BinaryContent> binaryContents) {
    	if (binaryContents != null) {
    		Collection<BinaryContent> detached = new ArrayList<BinaryContent>();
    		for ( BinaryContent binaryContent : binaryContents) {
    			detached.add(denormalizeVariantId(binaryContent));
    		}
    		
    		return detached;
    	}
    	return null;
    }
}
