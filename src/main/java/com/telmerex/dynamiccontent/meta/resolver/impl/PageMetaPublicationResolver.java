package com.telmerex.dynamiccontent.meta.resolver.impl;

import com.telmerex.broker.StorageException;
import com.telmerex.dynamiccontent.meta.resolver.MetaResolver;
import com.telmerex.meta.PageMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.mapper.MapperFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Looks a page up by URL alone. The publication id only chooses the DAO and does not narrow the
 * query.
 */
public class PageMetaPublicationResolver implements MetaResolver<PageMeta> {

	private final static Logger LOG = LoggerFactory.getLogger(PageMetaPublicationResolver.class);

	/**
	 * Resolves page meta for given path.
	 * Looks up the first page meta with that URL through the DAO from {@link StorageManagerFactory}
	 * and maps it to page meta with {@link MapperFactory}.
	 */
	@Override
	public PageMeta resolve(int publicationId, String path) {
		try {
			ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.ITEM_META);
			LOG.debug("Searching pageMeta for path: {}", path);
			List<com.telmerex.storage.PageMeta> pageMetas = itemDAO.findByPageURL(path);
			// With several matches, the first in list order wins. With none, null goes on to the
			// mapper.
			com.telmerex.storage.PageMeta storageMeta = !pageMetas.isEmpty() ? pageMetas.get(0)
					: null;

			if (storageMeta != null) {
				LOG.debug("PageMeta for path='{}' is :'{}'.", path, storageMeta);
			}

			// A mapped instance that is not a PageMeta throws ClassCastException, which is not
			// caught here.
			return (PageMeta) MapperFactory.mapItemMetaInstance(storageMeta);
		} catch (StorageException e) {
			LOG.error("PageMetaFactory.getMetaByUrl(): Could not query by URL " + path, e);
			return null;
		}
	}

}
