/*
 * Stores, finds, updates and deletes PublicationMapping entities through the JPABaseDAO helpers
 * that this DAO inherits. Lookups and deletes each build a map of named parameters and pass it
 * with a JPQL string to executeQuerySingleResult, executeQueryListResult or executeQueryUpdate.
 * Store and update pass the entity straight to the base create and update. A mapping is keyed by
 * its virtualPublicationId and grouped by a mappingKey, which may be shared by several mappings,
 * each with its own realPublicationId.
 */
package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.PublicationMapping;
import com.telmerex.storage.dao.PublicationMappingDAO;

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
 * Prototype scope makes Spring build a new instance for each request of this bean, so instances
 * are not shared between callers.
 */
@Component (value = "JPAPublicationMappingDAO") 
@Scope (value = "prototype")
public class JPAPublicationMappingDAO extends JPABaseDAO implements PublicationMappingDAO {

    private static final Logger LOG = LoggerFactory.getLogger(JPAPublicationMappingDAO.class);
    
    /**
     * 
     * @param storageId
     *            The StorageId that is assigned to this DAO.
     * @param entityManagerFactory
     *            A single {@code EntityManagerFactory} that is used to create
     *            {@code EntityManagers} in the single threaded mode.
     * @param storageName
     *            The name of the storage.
     */
    
    public JPAPublicationMappingDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        // Passes no EntityManager, unlike the four-argument constructor, and leaves the rest to
        // the base class.
        super(storageId,entityManagerFactory, storageName);
    }
    
    /**
     * 
     * @param storageId
     *            The StorageId that is assigned to this DAO.
     * @param entityManagerFactory
     *            A single {@code EntityManagerFactory} that is used to create
     *            {@code EntityManagers} in the single threaded mode.
     * @param entityManager
     *            An {@code EntityManager} that is used as main
     *            {@code EntityManager} for the thread.
     * @param storageName
     *            The name of the storage.
     */
    
    public JPAPublicationMappingDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName) {
        // Hands the given EntityManager to the base class as the thread's main one.
        super(storageId,entityManagerFactory, entityManager, storageName);
    }

    @Override
    public PublicationMapping store(PublicationMapping publicationMapping) throws StorageException {
        LOG.debug("Storing PublicationMapping: {}", publicationMapping);
        // Returns what the base create returns, not the argument itself.
        return super.create(publicationMapping);
    }

    @Override
    public PublicationMapping findByPrimaryKey(int virtualPublicationId) throws StorageException {
        LOG.debug("Retrieving PublicationMapping by virtualPublicationId: {}", virtualPublicationId);
        Map<String, Object> queryParams = new HashMap<String, Object>();
        // The map key "id" must match the ":id" placeholder; the query filters on
        // virtualPublicationId.
        queryParams.put("id", virtualPublicationId);
        return (PublicationMapping) super.executeQuerySingleResult("select pm from PublicationMapping pm where pm.virtualPublicationId=:id", queryParams);
    }

    @Override
    public List<PublicationMapping> findByMappingKey(String mappingKey) throws StorageException {
        LOG.debug("Retrieving PublicationMapping by mappingKey: {}.",mappingKey);
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("mappingKey", mappingKey);
        // The result is a list because several mappings may share one mappingKey.
        return super.executeQueryListResult("select pm from PublicationMapping pm where pm.mappingKey=:mappingKey", queryParams);
    }
    
    @Override
    public PublicationMapping findByMappingKeyAndRealPublicationId(String mappingKey, int realPublicationId)
        throws StorageException {
        LOG.debug("Retrieving PublicationMapping by mappingKey: {} and realPublicationId: {}.",mappingKey,realPublicationId);
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("mappingKey", mappingKey);
        queryParams.put("realPublicationId", realPublicationId);
        // Filtering on both mappingKey and realPublicationId narrows the lookup to one mapping, so
        // a single result is requested, unlike findByMappingKey.
        return (PublicationMapping) super.executeQuerySingleResult("select pm from PublicationMapping pm where pm.mappingKey=:mappingKey and pm.realPublicationId=:realPublicationId", queryParams);
    }    

    @Override
    public PublicationMapping update(PublicationMapping publicationMapping) throws StorageException {
        LOG.debug("Updating PublicationMapping with: {}",publicationMapping);
        // Returns what the base update returns.
        return super.update(publicationMapping);
    }

    @Override
    public void remove(int virtualPublicationId) throws StorageException {
        LOG.debug("Removing PublicationMapping by virtualPublicationId: {}",virtualPublicationId);
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("id", virtualPublicationId);
        // A bulk JPQL delete runs in the database without loading the entity, so a mapping already
        // held in the persistence context is not changed by it; the count of affected rows is
        // ignored.
        super.executeQueryUpdate("delete from PublicationMapping pm where pm.virtualPublicationId=:id", queryParams);
    }

    @Override
    public void remove(String mappingKey) throws StorageException {
        LOG.debug("Removing all PublicationMappings with mappingKey: {}.",mappingKey);
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("mappingKey", mappingKey);
        // Deletes every mapping with this key in one statement; a key that matches nothing deletes
        // no rows.
        super.executeQueryUpdate("delete from PublicationMapping pm where pm.mappingKey=:mappingKey", queryParams);
    }
  
}
