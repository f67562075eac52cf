/*
 * Resolves page meta for a publication and URL path, maps the storage record to page meta and
 * pairs it with a cache key made from the meta's publication id and item id. A miss and a storage
 * exception both return null.
 */
package com.telmerex.dynamiccontent.meta.resolver.impl;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.dynamiccontent.meta.resolver.MetaResolver;
import com.telmerex.dynamiccontent.meta.resolver.PageMetaDataCacheKey;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.mapper.MapperFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PageMetaResolver implements MetaResolver<PageMetaDataCacheKey> {
	private final static Logger LOG = LoggerFactory.getLogger(PageMetaResolver.class);

	@Override
	public PageMetaDataCacheKey resolve(int publicationId, String path) {
		PageMetaDataCacheKey pageMetaDataCacheElement = null;
		try {
			ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.ITEM_META);
			LOG.debug("Searching pageMeta pubId: {} and path: {}", publicationId, path);
			// This query is scoped to the publication and returns one record or null, unlike the
			// list query in the publication resolver.
			PageMeta storageMeta = itemDAO.findByPageURL(publicationId, path);

			if (storageMeta != null) {
				LOG.debug("PageMeta for path='{}' is :'{}'.", path, storageMeta);

				com.telmerex.meta.PageMeta pageMeta = (com.telmerex.meta.PageMeta) MapperFactory
						.mapItemMetaInstance(storageMeta);
				// The key is taken from the mapped meta's publication id and item id, not from the
				// requested path.
				pageMetaDataCacheElement = new PageMetaDataCacheKey(pageMeta, KeyGenerator.createKey(
						pageMeta.getPublicationId(), pageMeta.getId()));
			}
			return pageMetaDataCacheElement;
		} catch (StorageException e) {
			LOG.error("PageMetaFactory.getMetaByUrl(): Could not query by URL " + path + " in publication "
					+ publicationId + ": ", e);
			return null;
		}
	}
}
