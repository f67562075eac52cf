/*
 * Stores, updates, finds and deletes PublicationMapping entities through the inherited JPABaseDAO
 * helpers. Lookups bind virtualPublicationId alone, mappingKey alone, or mappingKey together with
 * realPublicationId as named parameters. The single-row lookups go through
 * executeQuerySingleResult and cast the result, while the lookup by key alone returns a list.
 * Deletion uses bulk JPQL deletes: one by virtualPublicationId, and one that drops every row with
 * a given mapping key.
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

@Component("JPAPublicationMappingDAO")
@Scope("prototype")
public class JPAPublicationMappingDAO extends JPABaseDAO implements PublicationMappingDAO {

	/**
	 * An instance field rather than a static one, so each prototype instance fetches its own
	 * logger from the factory.
	 */
	private final Logger log = LoggerFactory.getLogger(JPAPublicationMappingDAO.class);

	public JPAPublicationMappingDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, entityManagerFactory, storageName);
    }

    public JPAPublicationMappingDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName) {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }

	/**
	 * Returns whatever the base create returns, so callers receive the entity as the base class
	 * hands it back.
	 */
	@Override
	public PublicationMapping store(PublicationMapping publicationMapping) throws StorageException {
		log.debug("Storing PublicationMapping: {}", publicationMapping);
		return super.create(publicationMapping);
	}

	/**
	 * The only condition is virtualPublicationId, which is bound under the parameter name id.
	 */
	@Override
	public PublicationMapping findByPrimaryKey(int virtualPublicationId) throws StorageException {
		log.debug("Retrieving PublicationMapping by virtualPublicationId: {}", virtualPublicationId);
		StringBuilder sb = new StringBuilder();
		sb.append("select pm from PublicationMapping pm where pm.virtualPublicationId=:id");
		Map<String, Object> queryParams = new HashMap<>();
		queryParams.put("id", virtualPublicationId);
		return (PublicationMapping) super.executeQuerySingleResult(sb.toString(), queryParams);
	}

	@Override
	public List<PublicationMapping> findByMappingKey(String mappingKey) throws StorageException {
		log.debug("Retrieving PublicationMapping by mappingKey: {}.", mappingKey);
		StringBuilder sb = new StringBuilder();
		sb.append("select pm from PublicationMapping pm where pm.mappingKey=:mappingKey");
		Map<String, Object> queryParams = new HashMap<>();
		queryParams.put("mappingKey", mappingKey);
		return super.executeQueryListResult(sb.toString(), queryParams);
	}

	/**
	 * Both conditions must hold, and the match is read as a single row through the single-result
	 * helper.
	 */
	@Override
	public PublicationMapping findByMappingKeyAndRealPublicationId(String mappingKey, int realPublicationId) throws StorageException {
		log.debug("Retrieving PublicationMapping by mappingKey: {} and realPublicationId: {}.", mappingKey, realPublicationId);
		StringBuilder sb = new StringBuilder();
		sb.append("select pm from PublicationMapping pm where pm.mappingKey=:mappingKey and pm.realPublicationId=:realPublicationId");
		Map<String, Object> queryParams = new HashMap<>();
		queryParams.put("mappingKey", mappingKey);
		queryParams.put("realPublicationId", realPublicationId);
		return (PublicationMapping) super.executeQuerySingleResult(sb.toString(), queryParams);
	}

	/**
	 * Returns the base update result instead of the argument.
	 */
	@Override
	public PublicationMapping update(PublicationMapping publicationMapping) throws StorageException {
		log.debug("Updating PublicationMapping with: {}", publicationMapping);
		return super.update(publicationMapping);
	}

	/**
	 * The int overload deletes by virtualPublicationId, and the String overload below deletes by
	 * mapping key.
	 */
	@Override
	public void remove(int virtualPublicationId) throws StorageException {
		log.debug("Removing PublicationMapping by virtualPublicationId: {}", virtualPublicationId);
		StringBuilder sb = new StringBuilder();
		sb.append("delete from PublicationMapping pm where pm.virtualPublicationId=:id");
		Map<String, Object> queryParams = new HashMap<>();
		queryParams.put("id", virtualPublicationId);
		super.executeQueryUpdate(sb.toString(), queryParams);
	}

	/**
	 * Removes every mapping that shares this key in a single statement, without loading any
	 * entities first.
	 */
	@Override
	public void remove(String mappingKey) throws StorageException {
		log.debug("Removing all PublicationMappings with mappingKey: {}.", mappingKey);
		StringBuilder sb = new StringBuilder();
		sb.append("delete from PublicationMapping pm where pm.mappingKey=:mappingKey");
		Map<String, Object> queryParams = new HashMap<>();
		queryParams.put("mappingKey", mappingKey);
		super.executeQueryUpdate(sb.toString(), queryParams);
	}
}
