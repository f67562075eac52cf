package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.annotations.ReadOperation;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

/**
 * QueryDAO: execute queries, access instance specific information and configuration.
 */
public interface QueryDAO extends BaseDAO
{
	/**
	 * Runs a query with the given parameters and returns a limited range of results.
	 *
	 * @param sql         query
	 * @param parameters  mapping
	 * @param startResult start position
	 * @param maxResults  number of max results
	 * @param <T>         type of result
	 *
	 * @return list of typed entities
	 *
	 * @throws StorageException in case anything wrong
	 */
	@ReadOperation
	<T> List<T> listQuery(String sql, Map<String, Object> parameters, int startResult, int maxResults)
		throws StorageException;

	/**
	 * Runs a query with the given parameters.
	 *
	 * @param <T>        type of result
	 * @param sql        query
	 * @param parameters mapping
	 *
	 * @return list of typed entities
	 *
	 * @throws StorageException in case anything wrong
	 * @see #listQuery(String, Map, int, int)
	 */
	@ReadOperation
	<T> List<T> listQuery(String sql, Map<String, Object> parameters) throws StorageException;

	/**
	 * Gets the entity manager.
	 *
	 * @return the {@link EntityManager} object
	 */
	EntityManager getEntityManager();

	/**
	 * returns Storage Id object
	 * @return Storage Id object
	 */
	@Override
	String getStorageId();
	/**
	 * Returns the dialect
	 * @return name of the dialect
	 */
	String getDialect();
}
