/*
 * Reads and writes Publication entities with JPQL query strings that the inherited JPABaseDAO
 * helpers run. Each finder puts one named parameter in a map and passes the query text and map on.
 * The id lookup goes to executeQuerySingleResult and the other finders go to
 * executeQueryListResult. findByProperty lets the caller choose which field to compare, so it
 * first checks that the name looks like a Java identifier before putting it into the query text.
 * Writes use the inherited create and remove, or a bulk delete query when removing by id.
 */
package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.Publication;
import com.telmerex.storage.dao.PublicationDAO;

import java.util.Collections;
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
 * Prototype scope makes the Spring context build a new DAO for each lookup instead of sharing one
 * singleton.
 */
@Component("JPAPublicationDAO")
@Scope("prototype")
public class JPAPublicationDAO extends JPABaseDAO implements PublicationDAO {

	private static final Logger LOG = LoggerFactory.getLogger(JPAPublicationDAO.class);	

	/**
	 * Hands storage id, factory and name to the base class unchanged; the second constructor also
	 * passes an entity manager the caller already holds.
	 */
	public JPAPublicationDAO(String storageId,
			EntityManagerFactory entityManagerFactory, String storageName) {
		super(storageId, entityManagerFactory, storageName);
	}

	public JPAPublicationDAO(String storageId,
			EntityManagerFactory entityManagerFactory,
			EntityManager entityManager, String storageName) {
		super(storageId, entityManagerFactory, entityManager, storageName);
	}
	
	/**
	 * The int id is boxed to Integer in the map, and the helper's result is cast to Publication
	 * before it is returned.
	 */
	@Override
	public Publication findById(int publicationId) throws StorageException {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("from Publication p where p.id = :id");
		Map<String, Object> queryParams = new HashMap<String, Object>(1);
		queryParams.put("id", publicationId);
		return (Publication) executeQuerySingleResult(queryBuilder.toString(), queryParams);
	}

	@Override
	public List<Publication> findByTitle(String title) throws StorageException {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("from Publication p where p.title = :title");
		Map<String, Object> queryParams = new HashMap<String, Object>(1);
		queryParams.put("title", title);
		return executeQueryListResult(queryBuilder.toString(), queryParams);
	}
	
	@Override
	public List<Publication> findByKey(String key) throws StorageException {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("from Publication p where p.key = :key");
		Map<String, Object> queryParams = new HashMap<String, Object>(1);
		queryParams.put("key", key);
		return executeQueryListResult(queryBuilder.toString(), queryParams);
	}

	@Override
	public List<Publication> findByPublicationPath(String publicationPath) throws StorageException {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("from Publication p where p.publicationPath = :publicationPath");
		Map<String, Object> queryParams = new HashMap<String, Object>(1);
		queryParams.put("publicationPath", publicationPath);
		return executeQueryListResult(queryBuilder.toString(), queryParams);
	}

	@Override
	public List<Publication> findByPublicationUrl(String publicationUrl) throws StorageException {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("from Publication p where p.publicationUrl = :publicationUrl");
		Map<String, Object> queryParams = new HashMap<String, Object>(1);
		queryParams.put("publicationUrl", publicationUrl);
		return executeQueryListResult(queryBuilder.toString(), queryParams);
	}

	@Override
	public List<Publication> findByMultimediaPath(String multimediaPath) throws StorageException {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("from Publication p where p.multimediaPath = :multimediaPath");
		Map<String, Object> queryParams = new HashMap<String, Object>(1);
		queryParams.put("multimediaPath", multimediaPath);
		return executeQueryListResult(queryBuilder.toString(), queryParams);
	}

	@Override
	public List<Publication> findByMultimediaUrl(String multimediaUrl) throws StorageException {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("from Publication p where p.multimediaUrl = :multimediaUrl");
		Map<String, Object> queryParams = new HashMap<String, Object>(1);
		queryParams.put("multimediaUrl", multimediaUrl);
		return executeQueryListResult(queryBuilder.toString(), queryParams);
	}
	
	/**
	 * Returns null, not an empty list, when the name fails the identifier check or an id value is
	 * not numeric, so a caller cannot treat null as "no rows matched".
	 */
	@Override
	public List<Publication> findByProperty(String propertyName, String propertyValue) throws StorageException {
		// The name is joined into the query text instead of being bound, so only identifier-shaped
		// names get through: "title" passes, while "title or 1=1" fails at the first space.
		if (!isPropertyName(propertyName)) {
			LOG.debug("propertyName '{}' is not a valid property name", propertyName);
			return null;
		}
		StringBuilder queryBuilder = new StringBuilder();
		// For "key" this builds "from Publication p where p.key = :key", so the parameter name
		// always equals the property name.
		queryBuilder.append("from Publication p where p.").append(propertyName).append(" = :").append(propertyName);
		Map<String, Object> queryParams = new HashMap<String, Object>(1);
		// id is the only property converted to a number: "42" binds Integer 42, while "4x" makes
		// the Integer constructor throw and the method return null; every other name binds the raw
		// string.
		if ("id".equals(propertyName)) {
			try {
				queryParams.put(propertyName, new Integer(propertyValue));
			} catch (NumberFormatException e) {
				LOG.debug("propertyValue '{}' can not be cast to integer", propertyValue);
				return null;
			}
		}
		else {
			queryParams.put(propertyName, propertyValue);
		}
		return executeQueryListResult(queryBuilder.toString(), queryParams);
	}
	
	/**
	 * Accepts a non-empty string whose first char can start a Java identifier and whose remaining
	 * chars can continue one; null and "" are rejected before charAt could throw.
	 */
	private static boolean isPropertyName(String name) {
		if (name == null || name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
			return false;
		}
		for (int i = 1; i < name.length(); i++) {
			if (!Character.isJavaIdentifierPart(name.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	@Override
	public List<Publication> findAll() throws StorageException {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("from Publication");
		// With an empty parameter map nothing is bound, and every Publication row comes back.
		return executeQueryListResult(queryBuilder.toString(), Collections.<String, Object>emptyMap());
	}

	@Override
	public void store(Publication publication) throws StorageException {
		LOG.debug("Creating publication {}", publication);
		super.create(publication);
	}

	/**
	 * A null argument is logged and ignored instead of being passed to the base remove.
	 */
	@Override
	public void remove(Publication publication) throws StorageException {
		if (publication != null) {
			LOG.debug("Removing publication {} from storage.", publication);
			super.remove(publication);
		}
		else {
			LOG.debug("Cannot remove null publication.");
		}
	}
	
	/**
	 * Deletes with a bulk JPQL statement keyed on id, so no Publication has to be loaded first.
	 */
	@Override
	public void remove(int publicationId) throws StorageException {
		String query = "delete from Publication where id = :publicationId";
		Map<String, Object> queryParams = new HashMap<String, Object>(1);
		queryParams.put("publicationId", publicationId);
		executeQueryUpdate(query, queryParams);
    }

}
