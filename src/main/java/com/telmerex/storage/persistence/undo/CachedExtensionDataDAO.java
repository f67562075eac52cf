/*
 * Wraps another ExtensionDataDAO with two caches: one holds single extension data entries keyed by
 * publication id and object key, and the other holds lists returned by queries. Reads made outside
 * a transaction check the matching cache first. On a miss or a placeholder they fall back to the
 * wrapped DAO and cache whatever it returns. Reads made inside a transaction go straight to the
 * wrapped DAO. Writes go to the wrapped DAO first and then invalidate the single entry's key,
 * relying on the dependency registered in the constructor to reach cached query lists as well.
 */
package com.telmerex.storage.persistence.undo;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheElement;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.caching.CachedBaseDAO;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.undo.ExtensionDataDAO;
import com.telmerex.storage.model.undo.ExtensionData;

import java.io.Serializable;
import java.util.List;

public class CachedExtensionDataDAO extends CachedBaseDAO implements ExtensionDataDAO
{

	/**
	 * Both regions are looked up once per instance. The item region's name is also the name passed
	 * to invalidate and to addDependency, so those strings must stay identical.
	 */
	private final Cache extensionDataCache = CacheFactory.getInstance().getCache("com.telmerex.storage.ExtensionData");
	private final Cache extensionDataQueryCache = CacheFactory.getInstance().getCache("com.telmerex.storage.QueryExtensionData");

	public CachedExtensionDataDAO(BaseDAO wrappedDAO)
	{
		super(wrappedDAO);
		// this is a dependent cache queries should get invalidated when a single item changes
		extensionDataQueryCache.addDependency("com.telmerex.storage.ExtensionData");
	}

	private ExtensionDataDAO getWrappedDAO()
	{
		// wrappedDAO comes from the base class, and the cast holds only if the constructor was
		// given an ExtensionDataDAO; otherwise every delegating call fails with
		// ClassCastException.
		return (ExtensionDataDAO) wrappedDAO;
	}

	private Serializable createKey(ExtensionData extensionData)
	{
		// Builds the same key as the two-argument overload, so the entries cached by
		// findByPrimaryKey are the ones invalidated after store or remove.
		return KeyGenerator.createKey(extensionData.getPublicationId(), extensionData.getObjectKey());
	}

	private Serializable createKey(final int publicationId, final String objectKey)
	{
		return KeyGenerator.createKey(publicationId, objectKey);
	}

	@Override
	public ExtensionData store(@ParameterMeta(type = ParameterType.ENTITY)
														 ExtensionData extensionData) throws StorageException
	{
		// Invalidation runs only after the wrapped store returns, so if that call throws, the
		// cache is left untouched. The key is built from the argument, not from the returned
		// object.
		ExtensionData storedData = getWrappedDAO().store(extensionData);
		invalidate("com.telmerex.storage.ExtensionData", createKey(extensionData));
		return storedData;
	}

	@Override
	public ExtensionData findByPrimaryKey(@ParameterMeta
												(name = "publicationId") final int publicationId, final String objectKey)
			throws StorageException
	{
		// Inside a transaction the cache is bypassed in both directions, so values read there are
		// never stored in it.
		if (isNotInTransaction())
		{
			final Serializable key = createKey(publicationId, objectKey);
			CacheElement cacheElement = extensionDataCache.getCacheElement(key);
			// A placeholder counts as a miss: the wrapped DAO is queried and whatever it returns
			// replaces the placeholder under the same key.
			if (cacheElement == null || cacheElement.isPlaceHolder())
			{
				ExtensionData extensionData = getWrappedDAO().findByPrimaryKey(publicationId, objectKey);
				extensionDataCache.put(key, extensionData);
				return extensionData;
			}
			else
			{
				return ((ExtensionData) cacheElement.getValue());
			}
		}
		return getWrappedDAO().findByPrimaryKey(publicationId, objectKey);
	}

	@Override
	public List<ExtensionData> findByPublication(final int publicationId) throws StorageException
	{
		if (isNotInTransaction())
		{
			// Keyed by publication id alone, for example createKey(5) for publication 5, and
			// stored in the query region rather than the item region.
			final Serializable key = KeyGenerator.createKey(publicationId);
			CacheElement cacheElement = extensionDataQueryCache.getCacheElement(key);
			if (cacheElement == null || cacheElement.isPlaceHolder())
			{
				List<ExtensionData> extensionDatas = getWrappedDAO().findByPublication(publicationId);
				extensionDataQueryCache.put(key, extensionDatas);
				return extensionDatas;
			}
			else
			{
				return ((List<ExtensionData>) cacheElement.getValue());
			}
		}
		return getWrappedDAO().findByPublication(publicationId);
	}

	@Override
	public List<ExtensionData> findByPublicationAndObjectType(int publicationId, String objectType)
			throws StorageException
	{
		if (isNotInTransaction())
		{
			// Shares the query region with findByPublication but is keyed by publication id plus
			// the type prefix, for example (5, "page").
			final Serializable key = KeyGenerator.createKey(publicationId, objectType);
			CacheElement cacheElement = extensionDataQueryCache.getCacheElement(key);
			if (cacheElement == null || cacheElement.isPlaceHolder())
			{
				List<ExtensionData> extensionDatas =
						getWrappedDAO().findByPublicationAndObjectType(publicationId, objectType);
				extensionDataQueryCache.put(key, extensionDatas);
				return extensionDatas;
			}
			else
			{
				return ((List<ExtensionData>) cacheElement.getValue());
			}
		}
		return getWrappedDAO().findByPublicationAndObjectType(publicationId, objectType);
	}

	@Override
	public void remove(@ParameterMeta(type = ParameterType.ENTITY)
										 ExtensionData extensionData) throws StorageException
	{
		// Same order as store: the wrapped DAO deletes first, and only then is the item key
		// dropped from the cache.
		getWrappedDAO().remove(extensionData);
		invalidate("com.telmerex.storage.ExtensionData", createKey(extensionData));
	}
}
