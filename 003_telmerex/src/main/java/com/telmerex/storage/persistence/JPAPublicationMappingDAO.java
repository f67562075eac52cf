/*
 * Keeps the rows that link a virtual publication id to a mapping key and a real publication id,
 * using JPQL through the base DAO. Only findByMappingKeyAndRealPublicationId binds the DAO's
 * namespace id. The lookups and deletes by virtual publication id or by mapping key match rows in
 * every namespace. store and update hand the entity to the base class and return what it gives
 * back. Both remove methods issue bulk delete statements without loading any entity first.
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

@Component ("JPAPublicationMappingDAO")
@Scope ("prototype")
public class JPAPublicationMappingDAO extends JPABaseDAO implements PublicationMappingDAO {
    private static final Logger LOG = LoggerFactory.getLogger(JPAPublicationMappingDAO.class);

    public JPAPublicationMappingDAO(String storageId, EntityManagerFactory em, String clazz) {
        super(storageId, em, clazz);
    }

    public JPAPublicationMappingDAO(String storageId, EntityManagerFactory em, EntityManager entityManager, String clazz) {
        super(storageId, em, entityManager, clazz);
    }

    @Override
    public PublicationMapping store(PublicationMapping publicationMapping) throws StorageException {
        LOG.debug("Storing PublicationMapping: {}", publicationMapping);
        // The value returned by the base create is passed straight back to the caller.
        return super.create(publicationMapping);
    }

    @Override
    public PublicationMapping findByPrimaryKey(int virtualPublicationId) throws StorageException {
        LOG.debug("Retrieving PublicationMapping by virtualPublicationId: {}", virtualPublicationId);
        Map<String, Object> queryParams = new HashMap<String, Object>();
        // The key "id" holds the virtual publication id and has to match the :id placeholder in
        // the query below.
        queryParams.put("id", virtualPublicationId);
        String query = "select pm from PublicationMapping pm where pm.virtualPublicationId=:id";
        // The lookup filters by virtual publication id alone, with no namespace condition.
        return (PublicationMapping) super.executeQuerySingleResult(query, queryParams);
    }

    @Override
    public List<PublicationMapping> findByMappingKey(String mappingKey) throws StorageException {
        LOG.debug("Retrieving PublicationMapping by mappingKey: {}.", mappingKey);
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("mappingKey", mappingKey);
        String query = "select pm from PublicationMapping pm where pm.mappingKey=:mappingKey";
        // One mapping key can match several rows, so the whole list is returned.
        return super.executeQueryListResult(query, queryParams);
    }

    @Override
    public PublicationMapping findByMappingKeyAndRealPublicationId(String mappingKey, int realPublicationId) throws StorageException {
        LOG.debug("Retrieving PublicationMapping by mappingKey: {} and realPublicationId: {}.", mappingKey, realPublicationId);
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", getNamespaceId());
        queryParams.put("mappingKey", mappingKey);
        queryParams.put("realPublicationId", realPublicationId);
        // All three bound values must match, which ties one mapping key to one real publication
        // inside this namespace.
        String query = "select pm from PublicationMapping pm where pm.namespaceId = :namespaceId and pm.mappingKey=:mappingKey and pm.realPublicationId=:realPublicationId";
        return (PublicationMapping) super.executeQuerySingleResult(query, queryParams);
    }

    @Override
    public PublicationMapping update(PublicationMapping publicationMapping) throws StorageException {
        LOG.debug("Updating PublicationMapping with: {}", publicationMapping);
        // The base update's result is returned unchanged.
        return super.update(publicationMapping);
    }

    @Override
    public void remove(int virtualPublicationId) throws StorageException {
        LOG.debug("Removing PublicationMapping by virtualPublicationId: {}", virtualPublicationId);
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("id", virtualPublicationId);
        // Every row with this virtual publication id is deleted in one statement, in any
        // namespace.
        String query = "delete from PublicationMapping pm where pm.virtualPublicationId=:id";
        super.executeQueryUpdate(query, queryParams);
    }

    @Override
    public void remove(String mappingKey) throws StorageException {
        LOG.debug("Removing all PublicationMappings with mappingKey: {}.", mappingKey);
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("mappingKey", mappingKey);
        // Every row sharing the mapping key is deleted in one statement, in any namespace.
        String query = "delete from PublicationMapping pm where pm.mappingKey=:mappingKey";
        super.executeQueryUpdate(query, queryParams);
    }

}
