/*
 * Reads and writes Schema entities keyed by publication id and schema id within the DAO's
 * namespace. store acts as an upsert: it looks the schema up through findByPrimaryKey, updates
 * only when the stored copy is not equal, and creates it when absent. remove also loads the entity
 * before deleting it, so a miss is only logged. findAll is the one query without a namespace
 * filter.
 */
package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.Schema;
import com.telmerex.storage.dao.SchemaDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component ("JPASchemaDAO")
@Scope ("prototype")
public class JPASchemaDAO extends JPABaseDAO implements SchemaDAO {

    private static final Logger LOG = LoggerFactory.getLogger(JPASchemaDAO.class);

    /** Public Constructors */

    public JPASchemaDAO(String storageId, EntityManagerFactory em, String clazz) {
        super(storageId, em, clazz);
    }

    public JPASchemaDAO(String storageId, EntityManagerFactory em, EntityManager entityManager, String clazz) {
        super(storageId, em, entityManager, clazz);
    }

    @Override
    public Schema findByPrimaryKey(int publicationId, int schemaId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", getNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("schemaId", schemaId);
        String query = "from Schema s where s.namespaceId = :namespaceId and s.publicationId = :publicationId and s.schemaId = :schemaId";
        return (Schema) executeQuerySingleResult(query, queryParams);
    }

    @Override
    public List<Schema> findByPublicationId(int publicationId) throws StorageException {
        // QueryParamBuilder chains the two named parameters into the map that the base query
        // helper takes.
        return executeQueryListResult(
                                      "from Schema s where s.namespaceId = :namespaceId and s.publicationId = :publicationId",
                                      QueryParamBuilder
                                                       .useParam("namespaceId", getNamespaceId())
                                                       .andParam("publicationId", publicationId));
    }

    @Override
    public List<Schema> findAll() throws StorageException {
        String query = "from Schema";
        // The query has no placeholders, so an empty map is passed.
        return executeQueryListResult(query, new HashMap<String, Object>());
    }

    @Override
    public void remove(int publicationId, int schemaId) throws StorageException {
        Schema foundSchema = findByPrimaryKey(publicationId, schemaId);

        if (foundSchema != null) {
            LOG.debug("Removing schema from storage");
            // The entity found in storage is removed, not a copy built from the ids.
            remove(foundSchema);
        } else {
            LOG.debug("Could not find schema to remove from storage");
        }
    }

    @Override
    public void store(Schema schema) throws StorageException {
        // The lookup uses the DAO's namespace, not schema.getNamespaceId(), although the log line
        // below prints the schema's own namespace id.
        Schema foundSchema = findByPrimaryKey(schema.getPublicationId(), schema.getSchemaId());
        if (foundSchema != null) {
            LOG.debug("Schema {}, {}, {} is present.", schema.getNamespaceId(), schema.getPublicationId(), schema.getSchemaId());
            // An equal stored schema needs no write, so an unchanged schema costs only the lookup.
            if (!foundSchema.equals(schema)) {
                update(schema);
            }
        } else {
            create(schema);
        }
    }

    @Override
    public void update(Schema schema) throws StorageException {
        // The interface's update is carried out by the base class update with no extra checks.
        super.update(schema);
    }

}
