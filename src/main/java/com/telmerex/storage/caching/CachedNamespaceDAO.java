/*
 * Wraps a NamespaceDAO so that lookups by namespace id are cached, while prefix searches go
 * straight to the wrapped DAO. findByPrimaryKey reads the cache outside a transaction and stores
 * only non-null results; inside one it bypasses the cache. Writes run on the wrapped DAO first and
 * then invalidate a key in the region named by Namespace.class.getName(), which matches the cache
 * region opened in the constructor.
 */
package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.Namespace;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.NamespaceDAO;

import java.io.Serializable;
import java.util.List;

public class CachedNamespaceDAO extends CachedBaseDAO implements NamespaceDAO
{
	/**
	 * Typed copy of the wrapped DAO, cast once in the constructor, so a DAO of the wrong type
	 * fails at construction.
	 */
	private final NamespaceDAO wrappedDAO;
	private final Cache namespaceCache;

	public CachedNamespaceDAO(BaseDAO wrappedDAO)
	{
		super(wrappedDAO);
		this.wrappedDAO = (NamespaceDAO) wrappedDAO;
		this.namespaceCache = CacheFactory.getInstance().getCache("com.telmerex.storage.Namespace");
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.NamespaceDAO#findByPrefix(java.lang.String)
	 */
	@Override
	public Namespace findByPrefix(String prefix) throws StorageException
	{
		// Prefix lookups are never cached, so both prefix methods always query the wrapped DAO.
		return this.wrappedDAO.findByPrefix(prefix);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.NamespaceDAO#findByPrefixStartWith(java.lang.String)
	 */
	@Override
	public List<Namespace> findByPrefixStartWith(String prefix) throws StorageException
	{
		return this.wrappedDAO.findByPrefixStartWith(prefix);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.NamespaceDAO#findByPrimaryKey(int)
	 */
	@Override
	public Namespace findByPrimaryKey(int namespaceId) throws StorageException
	{
		if (isNotInTransaction())
		{
			// The key holds only the id, e.g. (3) for namespace 3, since the namespace id alone
			// identifies the entry.
			Serializable key = createKey(namespaceId);
			Namespace namespace = (Namespace) this.namespaceCache.get(key);
			// A miss or a missing namespace reaches the wrapped DAO; null results are not stored,
			// so unknown ids are queried every time.
			if (namespace == null)
			{
				namespace = this.wrappedDAO.findByPrimaryKey(namespaceId);
				if (namespace != null)
				{
					this.namespaceCache.put(key, namespace);
				}
			}
			return namespace;
		}

		return this.wrappedDAO.findByPrimaryKey(namespaceId);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.NamespaceDAO#create(com.telmerex.storage.Namespace)
	 */
	@Override
	public void create(Namespace namespace) throws StorageException
	{
		this.wrappedDAO.create(namespace);
		// create invalidates under a key built from both id and prefix, whereas store, update and
		// remove use the id-only key that findByPrimaryKey reads.
		invalidate(Namespace.class.getName(), createKey(namespace));
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.NamespaceDAO#store(com.telmerex.storage.Namespace)
	 */
	@Override
	public void store(Namespace namespace) throws StorageException
	{
		this.wrappedDAO.store(namespace);
		invalidate(Namespace.class.getName(), createKey(namespace.getNamespaceId()));
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.NamespaceDAO#update(com.telmerex.storage.Namespace)
	 */
	@Override
	public void update(Namespace namespace) throws StorageException
	{
		this.wrappedDAO.update(namespace);
		invalidate(Namespace.class.getName(), createKey(namespace.getNamespaceId()));
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.NamespaceDAO#remove(int)
	 */
	@Override
	public void remove(int namespaceId) throws StorageException
	{
		this.wrappedDAO.remove(namespaceId);
		// If the wrapped remove throws, this invalidation is not reached.
		invalidate(Namespace.class.getName(), createKey(namespaceId));
	}

	private Serializable createKey(int namespaceId)
	{
		return KeyGenerator.createKey(namespaceId);
	}

	private static Serializable createKey(Namespace namespace)
	{
		return createKey(namespace.getNamespaceId(), namespace.getPrefix());
	}

	private static Serializable createKey(int namespaceId, String prefix)
	{
		return KeyGenerator.createKey(namespaceId, prefix);
	}
}
