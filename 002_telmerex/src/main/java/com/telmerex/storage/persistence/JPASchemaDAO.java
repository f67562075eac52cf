/*
 * Handles Schema entities identified by publicationId and schemaId together, using the JPABaseDAO
 * helpers for the query, create, update and remove steps. Removal by that pair looks the schema up
 * first and calls the entity remove only when a row is found. When no row is found it just logs.
 */
package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.Schema;
import com.telmerex.storage.dao.SchemaDAO;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("JPASchemaDAO")
@Scope("prototype")
public class JPASchemaDAO extends JPABaseDAO implements SchemaDAO {

	private Logger log = LoggerFactory.getLogger(JPASchemaDAO.class);

	/**
	 * storageType fills the same base constructor slot that the other DAOs fill with a storage
	 * name.
	 */
	public JPASchemaDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageType) {
		super(storageId, entityManagerFactory, storageType);
	}

	public JPASchemaDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageType) {
		super(storageId, entityManagerFactory, entityManager, storageType);
	}
	/**
	 * Both ids are bound as named parameters, and the single result is cast to Schema.
	 */
	@Override
	public Schema findByPrimaryKey(int publicationId, int schemaId) throws StorageException {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("from Schema s where s.publicationId = :publicationId");
		queryBuilder.append(" and s.schemaId = :schemaId");
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("publicationId", publicationId);
		queryParams.put("schemaId", schemaId);
		return (Schema) executeQuerySingleResult(queryBuilder.toString(), queryParams);
	}

	@Override
	public void remove(int publicationId, int schemaId) throws StorageException {
		Schema foundSchema = findByPrimaryKey(publicationId, schemaId);
		if (foundSchema != null) {
			log.debug("Removing schema from storage");
			// With a Schema argument this call resolves to the inherited entity remove, not the
			// two-int overload it is called from.
			remove(foundSchema);
		} else {
			log.debug("Could not find schema to remove from storage");
		}
	}

	@Override
	public void store(Schema schema) throws StorageException {
		create(schema);
	}

	@Override
	public void update(Schema schema) throws StorageException {
		super.update(schema);
	}

}
