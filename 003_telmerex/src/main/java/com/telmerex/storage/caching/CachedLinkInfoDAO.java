/*
 * Caches lists of link records per page and per component, each list in its own cache region keyed
 * by namespace, publication and page or component id. Single-link lookups are answered by scanning
 * those two lists for a matching primary key. Reads use the caches only outside a transaction.
 * Every write invalidates the page-link entry before delegating to the wrapped DAO, so the entry
 * is dropped even when the write then throws.
 */
package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.LinkInfoPK;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.LinkInfoDAO;
import com.telmerex.util.ObjectSizeProvider;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("CachedLinkInfoDAO")
@Scope("prototype")
public class CachedLinkInfoDAO extends CachedBaseDAO implements LinkInfoDAO
{

	/**
	 * Typed copy of the wrapped DAO, cast once in the constructor, so a DAO of the wrong type
	 * fails at construction.
	 */
	private final LinkInfoDAO wrappedDAO;
	private final Cache pageLinkCache;
	private final Cache componentLinkCache;

	public CachedLinkInfoDAO(BaseDAO wrappedDAO)
	{
		super(wrappedDAO);
		this.wrappedDAO = (LinkInfoDAO) wrappedDAO;
		this.pageLinkCache = CacheFactory.getInstance().getCache("com_telmerex_linking_PageLinkInfo");
		this.componentLinkCache = CacheFactory.getInstance().getCache("com_telmerex_linking_ComponentLinkInfo");
		// Writes in this class invalidate only the page-link region, so this registered dependency
		// is the only tie between those writes and the component-link region.
		this.componentLinkCache.addDependency("com_telmerex_linking_PageLinkInfo");
	}

	@Override
	public LinkInfo findByPrimaryKey(int publicationId, int pageId,
			int componentId, int templateId, int componentPosition) throws StorageException
	{
		// The key uses this DAO's getNamespaceId(); a link whose primary key differs in any of its
		// six parts, namespace included, is not matched.
		LinkInfoPK pk = new LinkInfoPK(getNamespaceId(), publicationId, pageId, componentId, templateId, componentPosition);

		// Search in the page link cache first
		List<LinkInfo> la = findByPage(publicationId, pageId);
		// The component list is fetched only when the page list has no match; either fetch may
		// reach the wrapped DAO on a cache miss.
		for (LinkInfo li : la)
		{
			if (li.getPK().equals(pk))
			{
				// We are done
				return li;
			}
		}

		// Search in the component link cache
		la = this.findByComponent(publicationId, componentId);
		for (LinkInfo li : la)
		{
			if (li.getPK().equals(pk))
			{
				// We are done
				return li;
			}
		}

		return null;
	}

	@Override
	public List<LinkInfo> findByComponent(int publicationId, int componentId) throws StorageException
	{
		if (isNotInTransaction())
		{
			Serializable key = KeyGenerator.createKey(getNamespaceId(), publicationId, componentId);

			// Values are stored as CachedArrayList, which reports an estimated size through
			// getObjectSize.
			final CachedArrayList value = (CachedArrayList) this.componentLinkCache.get(key);

			// Check if we got something from cache
			CachedArrayList resultValue = value;
			if (value == null)
			{
				// Nothing was found within cache,try in the db
				List<LinkInfo> res = this.wrappedDAO.findByComponent(publicationId, componentId);
				// A null from the wrapped DAO is not cached and becomes an empty list below, so a
				// miss with no data repeats the query; an empty list from the DAO is cached.
				if (res != null)
				{
					resultValue = new CachedArrayList(res);

					// Now populate the cache with the original object
					this.componentLinkCache.put(key, resultValue);
				}

			}

			if (resultValue != null)
			{
				return resultValue.getArrayList();
			}
			else
			{
				// We have nothing inside the cache to return,return an empty list
				return new ArrayList<LinkInfo>();
			}
		}
		else
		{

			return this.wrappedDAO.findByComponent(publicationId, componentId);
		}
	}

	@Override
	public List<LinkInfo> findByPage(int publicationId, int pageId) throws StorageException
	{
		if (isNotInTransaction())
		{
			Serializable key = KeyGenerator.createKey(getNamespaceId(), publicationId, pageId);

			final CachedArrayList value = (CachedArrayList) this.pageLinkCache.get(key);

			// Check if we got something from cache
			CachedArrayList resultValue = value;
			if (value == null)
			{
				// Nothing was found within cache,try in the db
				List<LinkInfo> res = this.wrappedDAO.findByPage(publicationId, pageId);
				if (res != null)
				{
					resultValue = new CachedArrayList(res);

					// Now populate the cache with the original object
					this.pageLinkCache.put(key, resultValue);
				}
			}

			if (resultValue != null)
			{
				return resultValue.getArrayList();
			}
			else
			{
				// We have nothing inside the cache to return,return an empty list
				return new ArrayList<LinkInfo>();
			}
		}
		else
		{

			return this.wrappedDAO.findByPage(publicationId, pageId);
		}
	}

	@Override
	public void removeByPage(int publicationId, int pageId) throws StorageException
	{
		invalidate("com_telmerex_linking_PageLinkInfo", KeyGenerator.createKey(getNamespaceId(), publicationId, pageId));
		this.wrappedDAO.removeByPage(publicationId, pageId);
	}

	@Override
	public void storeByPage(int publicationId, int pageId, String url, List<LinkInfo> linkInfo) throws StorageException
	{
		invalidate("com_telmerex_linking_PageLinkInfo", KeyGenerator.createKey(getNamespaceId(), publicationId, pageId));

		this.wrappedDAO.storeByPage(publicationId, pageId, url, linkInfo);

	}

	@Override
	public void create(LinkInfo linkInfo) throws StorageException
	{
		invalidate("com_telmerex_linking_PageLinkInfo", KeyGenerator.createKey(linkInfo.getNamespaceId(), linkInfo.getPublicationId(), linkInfo.getPageId()));

		this.wrappedDAO.create(linkInfo);

	}

	@Override
	public void remove(LinkInfo linkInfo) throws StorageException
	{
		invalidate("com_telmerex_linking_PageLinkInfo", KeyGenerator.createKey(linkInfo.getNamespaceId(), linkInfo.getPublicationId(), linkInfo.getPageId()));

		this.wrappedDAO.remove(linkInfo);

	}

	/**
	 * Holder for a link list that adds a size estimate; the list is kept as given, not copied.
	 */
	static class CachedArrayList implements ObjectSizeProvider
	{

		private final List<LinkInfo> al;

		public CachedArrayList(List<LinkInfo> l)
		{

			this.al = l;
		}

		public List<LinkInfo> getArrayList()
		{
			return al;
		}

		@Override
		public int getObjectSize()
		{
			// With 3 links of 40 each the estimate is 12 + 16 + 3*4 + 120 = 160.
			int count = this.al.size();
			// Start with 12 for the current object
			int result = 12;

			// List overhead plus one reference per element
			result += 16 + count * 4;
			for (LinkInfo info : this.al)
			{
				result += info.getObjectSize();
			}
			return result;
		}

	}
}
