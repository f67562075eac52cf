/*
 * Caches JPQL list-query results in a query-result region under a string key built from the query
 * text, each parameter and the paging values. Outside a transaction a cached non-placeholder
 * result is returned, otherwise the wrapped DAO runs the query and its result is put. The region
 * registers the ItemMeta region as a dependency, the same name CachedItemDAO passes to invalidate.
 */
package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheElement;
import com.telmerex.cache.CacheFactory;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.QueryDAO;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

public class CachedQueryDAO extends CachedBaseDAO implements QueryDAO
{

	private final QueryDAO wrappedDAO;
	private final Cache queryResultCache;

	public CachedQueryDAO(BaseDAO wrappedDAO)
	{
		super(wrappedDAO);
		this.wrappedDAO = (QueryDAO) wrappedDAO;
		this.queryResultCache = CacheFactory.getInstance().getCache("com.telmerex.storage.QueryResult");
		// Ties cached query results to the region that item writes invalidate by name.
		this.queryResultCache.addDependency("com.telmerex.storage.ItemMeta");
	}

	@Override
	public String getDialect()
	{

		return this.wrappedDAO.getDialect();
	}

	@Override
	public <T> List<T> listQuery(String queryString, Map<String, Object> params, int nrResults, int startPage) throws StorageException
	{
		// The key is built before the transaction check, so it is computed even when the cache is
		// bypassed.
		StringBuilder stringBuilder = new StringBuilder("JPQLQuery:");

		// build the query string
		stringBuilder.append(queryString);

		// build the query params
		for (Map.Entry<String, Object> queryParam : params.entrySet())
		{
			stringBuilder.append(" [")
								.append(queryParam.getKey())
								.append(":");

			stringBuilder.append(queryParam.getValue()
											.toString())
							.append("]");

		}

		// E.g. query "Q" with id=5 and no paging gives "JPQLQuery:Q
		// [id:5]NrResults[-1]StartPage[-1]".
		stringBuilder.append("NrResults[")
						.append(nrResults)
						.append("]");

		stringBuilder.append("StartPage[")
						.append(startPage)
						.append("]");

		if (isNotInTransaction())
		{
			String queryKey = stringBuilder.toString();
			CacheElement cacheElement = this.queryResultCache.getCacheElement(queryKey);
			// A placeholder counts as a miss; the hit path reads the value again with get.
			if (cacheElement != null && !cacheElement.isPlaceHolder())
			{
				return (List<T>) this.queryResultCache.get(queryKey);
			}
			else
			{
				List<T> listQuery = this.wrappedDAO.listQuery(queryString, params, nrResults, startPage);
				// The result is put unconditionally, whatever the wrapped DAO returned.
				this.queryResultCache.put(queryKey, listQuery);
				return listQuery;
			}

		}

		return this.wrappedDAO.listQuery(queryString, params, nrResults, startPage);

	}

	/**
	 * Sentinel passed for both paging arguments when the caller gives none; it appears as -1 in
	 * the key.
	 */
	private static final int NO_PARAM = -1;

	@Override
	public <T> List<T> listQuery(String queryString, Map<String, Object> params) throws StorageException
	{
		return listQuery(queryString, params, NO_PARAM, NO_PARAM);
	}

	@Override
	public EntityManager getEntityManager()
	{

		return this.wrappedDAO.getEntityManager();
	}

	@Override
	public String getStorageId()
	{
		return super.getStorageId();
	}
}
