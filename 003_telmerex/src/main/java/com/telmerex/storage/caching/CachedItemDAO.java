/*
 * Wraps an ItemDAO so that single-item, binary and page-URL lookups are served from one shared
 * cache region when no transaction is active, while list queries and metadata loading go straight
 * to the wrapped DAO. Each cached lookup result is registered against a base key of namespace,
 * publication and item id in the ItemMeta region. Each write goes to the wrapped DAO first and
 * then invalidates that same base key, so lookups and writes meet on one key shape. Inside a
 * transaction every call bypasses the cache entirely.
 */
package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheElement;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.meta.Item;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.storage.namespace.NamespaceResolver;

import java.io.Serializable;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Caching layer on top of ItemDAO interface.
 *
 */
@Component("CachedItemDAO")
@Scope("prototype")
public class CachedItemDAO extends CachedBaseDAO implements ItemDAO
{
	/**
	 * Shared region for item, binary and page lookups; its name equals ItemMeta.class.getName(),
	 * which is the region string every addDependency and invalidate call in this class passes.
	 */
	private final Cache itemMetaCache;

	/**
	 * Create a new caching layer on top of a regular ItemDAO
	 * @param wrappedDAO
	 */
	public CachedItemDAO(BaseDAO wrappedDAO)
	{
		super(wrappedDAO);
		this.itemMetaCache = CacheFactory.getInstance().getCache("com.telmerex.storage.ItemMeta");
	}

	/**
	 * The wrapped DAO arrives as a BaseDAO and is cast on each use, so a DAO that does not
	 * implement ItemDAO fails with ClassCastException at the first call, not at construction.
	 */
	private ItemDAO getWrappedDAO()
	{
		return (ItemDAO) this.wrappedDAO;
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.ItemDAO#findByPrimaryKey(int, int, boolean)
	 */
	@Override
	public ItemMeta findByPrimaryKey(int publicationId, int itemId, boolean loadChildMetaData) throws StorageException
	{
		// Outside a transaction the cache is consulted; inside one the call falls through to the
		// last line, so results read inside a transaction are never cached.
		if (isNotInTransaction())
		{
			// The key adds the flag as a string, e.g. publication 5, item 42, true gives (ns, 5,
			// 42, "true"), so loads with and without child metadata are separate entries.
			Serializable key = KeyGenerator.createKey(getNamespaceId(), publicationId, itemId, Boolean.toString(loadChildMetaData));
			CacheElement cacheElement = this.itemMetaCache.getCacheElement(key);
			// A placeholder element counts as a miss, so the wrapped DAO is queried and its result
			// put under the key.
			if (cacheElement != null && !cacheElement.isPlaceHolder())
			{
				return (ItemMeta) cacheElement.getValue();
			}

			ItemMeta itemMeta = getWrappedDAO().findByPrimaryKey(publicationId, itemId, loadChildMetaData);
			// The fetched value is put unconditionally, unlike getPageURL and findByPageURL below,
			// which cache only non-null results.
			this.itemMetaCache.put(key, itemMeta);
			// Both flag variants register the same base key (ns, 5, 42), which is the key that
			// store and remove pass to invalidate.
			this.itemMetaCache.addDependency(key, ItemMeta.class.getName(), createKey(getNamespaceId(), publicationId, itemId));
			return itemMeta;
		}

		return getWrappedDAO().findByPrimaryKey(publicationId, itemId, loadChildMetaData);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.ItemDAO#findByPrimaryKey(int, int)
	 */
	@Override
	public ItemMeta findByPrimaryKey(int publicationId, int itemId) throws StorageException
	{
		// Defaults to loading child metadata, so it shares the "true" entry with the
		// three-argument overload.
		return findByPrimaryKey(publicationId, itemId, true);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.ItemDAO#findByPrimaryKey(int, int, com.telmerex.storage.dao.ItemTypeSelector, boolean)
	 */
	@Override
	public ItemMeta findByPrimaryKey(int publicationId, int itemId, ItemTypeSelector itemMetaType, boolean loadChildMetadata) throws StorageException
	{
		if (isNotInTransaction())
		{
			// The namespace part comes from the selector's item type through NamespaceResolver,
			// and the entity name is part of the key, so one item fetched through different
			// selectors gets separate entries; the dependency on the next lines still uses
			// getNamespaceId().
			Serializable key = KeyGenerator.createKey(NamespaceResolver.INSTANCE.getNamespaceId(itemMetaType.getItemTypeId()), publicationId, itemId, itemMetaType.getEntityName(), Boolean.toString(loadChildMetadata));
			CacheElement cacheElement = this.itemMetaCache.getCacheElement(key);
			if (cacheElement != null && !cacheElement.isPlaceHolder())
			{
				return (ItemMeta) cacheElement.getValue();
			}

			ItemMeta itemMeta = getWrappedDAO().findByPrimaryKey(publicationId, itemId, itemMetaType, loadChildMetadata);
			this.itemMetaCache.put(key, itemMeta);
			this.itemMetaCache.addDependency(key, ItemMeta.class.getName(), createKey(getNamespaceId(), publicationId, itemId));
			return itemMeta;
		}

		return getWrappedDAO().findByPrimaryKey(publicationId, itemId, itemMetaType, loadChildMetadata);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.ItemDAO#findByPrimaryKey(int, int, com.telmerex.storage.dao.ItemTypeSelector)
	 */
	@Override
	public ItemMeta findByPrimaryKey(int publicationId, int itemId, ItemTypeSelector itemType) throws StorageException
	{
		return findByPrimaryKey(publicationId, itemId, itemType, true);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.ItemDAO#findAll(int, com.telmerex.storage.dao.ItemTypeSelector)
	 */
	@Override
	public List<ItemMeta> findAll(int publicationId, ItemTypeSelector itemSelector) throws StorageException
	{
		// Passes through uncached, as do findByPageURL(String), loadItemMetaData,
		// setFullCustomMeta and findByPublicationIdAndItemType.
		return getWrappedDAO().findAll(publicationId, itemSelector);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.ItemDAO#findByPageURL(java.lang.String)
	 */
	@Override
	public List<PageMeta> findByPageURL(String urlPath) throws StorageException
	{
		return getWrappedDAO().findByPageURL(urlPath);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.ItemDAO#getPageURL(int, int)
	 */
	@Override
	public String getPageURL(int publicationId, int pageId) throws StorageException
	{
		if (isNotInTransaction())
		{
			// Keyed under the page namespace with a "url" tag, e.g. (pageNs, 5, 42, "url"), so it
			// cannot clash with the item entry for the same id.
			Serializable key = KeyGenerator.createKey(NamespaceResolver.INSTANCE.getPageNamespaceId(), publicationId, pageId, "url");
			String pageURL = (String) this.itemMetaCache.get(key);
			// A null from get is a miss; because null URLs are never put, a page without a URL
			// reaches the wrapped DAO on every call.
			if (pageURL == null)
			{
				pageURL = getWrappedDAO().getPageURL(publicationId, pageId);
				if (pageURL != null)
				{
					this.itemMetaCache.put(key, pageURL);
					// The page id is used as the item id of the dependency, so storing or removing
					// that page's item invalidates its cached URL.
					this.itemMetaCache.addDependency(key, ItemMeta.class.getName(), createKey(getNamespaceId(), publicationId, pageId));
				}
			}
			return pageURL;
		}

		return getWrappedDAO().getPageURL(publicationId, pageId);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.ItemDAO#findByPageURL(int, java.lang.String)
	 */
	@Override
	public PageMeta findByPageURL(int publicationId, String urlPath) throws StorageException
	{
		if (isNotInTransaction())
		{
			// Keyed by URL path rather than id, so each distinct path string is its own entry.
			Serializable key = KeyGenerator.createKey(NamespaceResolver.INSTANCE.getPageNamespaceId(), publicationId, urlPath);
			PageMeta pageMeta = (PageMeta) this.itemMetaCache.get(key);
			if (pageMeta == null)
			{
				pageMeta = getWrappedDAO().findByPageURL(publicationId, urlPath);
				if (pageMeta != null)
				{
					this.itemMetaCache.put(key, pageMeta);
					// The item id for the dependency is read from the result, tying the entry to
					// the page that owns the URL; a lookup that finds nothing stores nothing.
					this.itemMetaCache.addDependency(key, ItemMeta.class.getName(), createKey(getNamespaceId(), publicationId, pageMeta.getItemId()));
				}
			}
			return pageMeta;
		}

		return getWrappedDAO().findByPageURL(publicationId, urlPath);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.ItemDAO#loadItemMetaData(com.telmerex.storage.ItemMeta, boolean)
	 */
	@Override
	public void loadItemMetaData(ItemMeta itemMeta, boolean loadChildMetaData) throws StorageException
	{
		getWrappedDAO().loadItemMetaData(itemMeta, loadChildMetaData);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.ItemDAO#remove(int, int)
	 */
	@Override
	public void remove(int publicationId, int itemId) throws StorageException
	{
		// The write runs first; if it throws, invalidate is not reached and existing cached
		// entries stay.
		getWrappedDAO().remove(publicationId, itemId);
		// KeyGenerator.createKey with these three ids gives the same base key as the private
		// createKey(int, int, int).
		invalidate(ItemMeta.class.getName(), KeyGenerator.createKey(getNamespaceId(), publicationId, itemId));
	}

	@Override
	public void remove(int publicationId, int itemId, ItemTypeSelector itemMetaType) throws StorageException
	{
		getWrappedDAO().remove(publicationId, itemId, itemMetaType);
		invalidate(ItemMeta.class.getName(), createKey(getNamespaceId(), publicationId, itemId));
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.ItemDAO#store(com.telmerex.storage.ItemMeta)
	 */
	@Override
	public void store(ItemMeta itemMeta) throws StorageException
	{
		getWrappedDAO().store(itemMeta);
		// createKey(ItemMeta) takes namespace, publication and item ids from the stored object
		// rather than from getNamespaceId().
		invalidate(ItemMeta.class.getName(), createKey(itemMeta));
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.ItemDAO#setFullCustomMeta(com.telmerex.meta.Item)
	 */
	@Override
	public void setFullCustomMeta(Item itemMeta) throws StorageException
	{
		getWrappedDAO().setFullCustomMeta(itemMeta);

	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.ItemDAO#findBinaryByPrimaryKey(int, int)
	 */
	@Override
	public BinaryMeta findBinaryByPrimaryKey(int publicationId, int itemId) throws StorageException
	{
		return findBinaryByPrimaryKey(publicationId, itemId, true);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.ItemDAO#findBinaryByPrimaryKey(int, int, boolean)
	 */
	@Override
	public BinaryMeta findBinaryByPrimaryKey(int publicationId, int itemId, boolean loadChildMetaData) throws StorageException
	{
		if (isNotInTransaction())
		{
			// Binary entries use the component namespace, a "binaryMeta" tag and the flag, e.g.
			// (componentNs, 5, 42, "binaryMeta", "true").
			Serializable key = createBinaryKey(NamespaceResolver.INSTANCE.getComponentNamespaceId(), publicationId, itemId, loadChildMetaData);
			CacheElement cacheElement = this.itemMetaCache.getCacheElement(key);
			if (cacheElement != null && !cacheElement.isPlaceHolder())
			{
				return (BinaryMeta) cacheElement.getValue();
			}

			BinaryMeta binaryMeta = getWrappedDAO().findBinaryByPrimaryKey(publicationId, itemId, loadChildMetaData);
			this.itemMetaCache.put(key, binaryMeta);
			// Depends on the three-part binary key, the key that removeBinary and
			// store(BinaryMeta) invalidate.
			this.itemMetaCache.addDependency(key, ItemMeta.class.getName(), createBinaryKey(getNamespaceId(), publicationId, itemId));
			return binaryMeta;
		}

		return getWrappedDAO().findBinaryByPrimaryKey(publicationId, itemId, loadChildMetaData);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.ItemDAO#removeBinary(int, int)
	 */
	@Override
	public void removeBinary(int publicationId, int itemId) throws StorageException
	{
		getWrappedDAO().removeBinary(publicationId, itemId);
		int namespaceId = NamespaceResolver.INSTANCE.getComponentNamespaceId();
		// Both the binary key and the plain item key are invalidated under the component
		// namespace, covering binary lookups and any entry registered against (componentNs,
		// publication, item).
		invalidate(ItemMeta.class.getName(), createBinaryKey(namespaceId, publicationId, itemId));
		invalidate(ItemMeta.class.getName(), createKey(namespaceId, publicationId, itemId));
	}

	/* (non-Javadoc)
	 * @see com.telmerex.storage.dao.ItemDAO#store(com.telmerex.storage.BinaryMeta)
	 */
	@Override
	public void store(BinaryMeta binaryMeta) throws StorageException
	{
		getWrappedDAO().store(binaryMeta);
		invalidate(ItemMeta.class.getName(), createBinaryKey(binaryMeta));
		// The plain item key is built from the binary's own namespace, publication and item ids,
		// mirroring removeBinary.
		invalidate(ItemMeta.class.getName(), createKey(binaryMeta.getNamespaceId(), binaryMeta.getPublicationId(), binaryMeta.getItemId()));
	}

	private static Serializable createKey(ItemMeta itemMeta)
	{
		return createKey(itemMeta.getNamespaceId(), itemMeta.getPublicationId(), itemMeta.getItemId());
	}

	private static Serializable createKey(int namespaceId, int publicationId, int itemId)
	{
		return KeyGenerator.createKey(namespaceId, publicationId, itemId);
	}

	private static Serializable createBinaryKey(BinaryMeta binaryMeta)
	{
		return createBinaryKey(binaryMeta.getNamespaceId(), binaryMeta.getPublicationId(), binaryMeta.getItemId());
	}

	/**
	 * The three-part binary key serves dependencies and invalidation; the four-part overload below
	 * adds the flag and serves as the lookup key.
	 */
	private static Serializable createBinaryKey(int namespaceId, int publicationId, int binaryId)
	{
		return KeyGenerator.createKey(namespaceId, publicationId, binaryId, "binaryMeta");
	}

	private static Serializable createBinaryKey(int namespaceId, int publicationId, int binaryId, boolean loadChildMetaData)
	{
		return KeyGenerator.createKey(namespaceId, publicationId, binaryId, "binaryMeta", Boolean.toString(loadChildMetaData));
	}

	@Override
	public List<ItemMeta> findByPublicationIdAndItemType(int publicationId, int itemType) throws StorageException
	{
		return getWrappedDAO().findByPublicationIdAndItemType(publicationId, itemType);
	}
}
