/*
 * Finds binary meta by URL path alone. The publication id only picks which binary variant DAO to
 * use, the first match of the URL query is mapped, and storage errors are logged and turned into
 * null.
 */
package com.telmerex.dynamiccontent.meta.resolver.impl;

import com.telmerex.broker.StorageException;
import com.telmerex.dynamiccontent.meta.resolver.MetaResolver;
import com.telmerex.meta.BinaryMeta;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BinaryVariantDAO;
import com.telmerex.storage.mapper.MapperFactory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryMetaPublicationResolver implements MetaResolver<BinaryMeta> {
	private final static Logger LOG = LoggerFactory.getLogger(BinaryMetaPublicationResolver.class);

	/**
	 * Resolves binary meta for given path.
	 * Looks up the first binary variant with that URL through the DAO from {@link StorageManagerFactory}
	 * and maps it to binary meta with {@link MapperFactory}.
	 */
	@Override
	public BinaryMeta resolve(int publicationId, String path) {
		try {
			BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO) StorageManagerFactory.getDAO(publicationId,
					StorageTypeMapping.BINARY_VARIANT);
			LOG.debug("Searching binaryVariant for path: {}", path);

			// The query receives only the path, so several variants can match, and taking index 0
			// relies on the DAO's list order.
			List<BinaryVariant> binaryVariants = binaryVariantDAO.findByURL(path);
			BinaryVariant storageBinaryVariant = !binaryVariants.isEmpty() ? binaryVariants.get(0) : null;

			if (storageBinaryVariant != null) {
				LOG.debug("BinaryVariant for path='{}' is :'{}'.", path, storageBinaryVariant);
			}

			// This is reached with null when nothing matched, and the result then is whatever the
			// mapper gives for null.
			return MapperFactory.mapBinaryMeta(storageBinaryVariant);
		} catch (StorageException e) {
			LOG.error("BinaryVariant Could not query by URL " + path + ": ", e);
			return null;
		}
	}
}
