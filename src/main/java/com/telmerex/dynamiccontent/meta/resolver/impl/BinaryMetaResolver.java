/*
 * Resolves binary meta for a publication and URL path and pairs it with a cache key built from the
 * stored variant's own ids. A miss returns null without calling the mapper, and a storage
 * exception is logged and also returns null, so callers cannot tell a miss from a failure.
 */
package com.telmerex.dynamiccontent.meta.resolver.impl;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.dynamiccontent.meta.resolver.BinaryMetaDataCacheKey;
import com.telmerex.dynamiccontent.meta.resolver.MetaResolver;
import com.telmerex.meta.BinaryMeta;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.BinaryVariantDAO;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.util.BinaryVariantUtils;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BinaryMetaResolver is an implementation of {@link MetaResolver} which fetches BinaryMeta 
 * data {@link BinaryMeta} together with a cache key for it.
 *
 */
public class BinaryMetaResolver implements MetaResolver<BinaryMetaDataCacheKey> {
	private final static Logger LOG = LoggerFactory.getLogger(BinaryMetaResolver.class);

	/**
	 * Resolves binary meta for given publication and path.
	 * Looks up the binary variant through the DAO from {@link StorageManagerFactory}
	 * and maps it to binary meta with {@link MapperFactory}.
	 */
	@Override
	public BinaryMetaDataCacheKey resolve(int publicationId, String path) {
		BinaryMetaDataCacheKey binaryMetaDataCacheElement = null;
		try {
			BinaryVariantDAO binaryVariantDAO = (BinaryVariantDAO) StorageManagerFactory.getDAO(publicationId,
					StorageTypeMapping.BINARY_VARIANT);
			LOG.debug("Searching binary variant for pubId: {} and path: {}", publicationId, path);

			// Unlike the publication resolver, this query is scoped to the publication id and
			// returns a single variant or null.
			BinaryVariant storageBinaryVariant = binaryVariantDAO.findByURL(publicationId, path);
			if (storageBinaryVariant != null) {
				LOG.debug("BinaryVariant for path='{}' is :'{}'.", path, storageBinaryVariant);
				BinaryMeta binaryMeta = MapperFactory.mapBinaryMeta(storageBinaryVariant);
				// The key is built from the stored variant rather than the mapped meta, so it
				// follows the variant's ids.
				binaryMetaDataCacheElement = new BinaryMetaDataCacheKey(binaryMeta, createKey(storageBinaryVariant));
			}
			return binaryMetaDataCacheElement;
		} catch (StorageException e) {
			LOG.error("BinaryVariantDAO: Could not query by URL " + path + " in publication " + publicationId + ": ", e);
			return null;
		}
	}

	/**
	 * Keys a variant by publication id and binary id, and adds the variant id only when
	 * BinaryVariantUtils does not treat it as empty.
	 */
	private static Serializable createKey(BinaryVariant binaryVariant) {
		if (BinaryVariantUtils.isEmptyVariantId(binaryVariant.getBinaryVariantId().getVariantId())) {
			return KeyGenerator.createKey(binaryVariant.getBinaryVariantId().getPublicationId(), binaryVariant
					.getBinaryVariantId().getBinaryId());
		}

		// Lower-casing makes variant ids that differ only in case, such as Thumb and thumb,
		// produce the same key.
		return KeyGenerator.createKey(binaryVariant.getBinaryVariantId().getPublicationId(), binaryVariant
				.getBinaryVariantId().getBinaryId(), binaryVariant.getBinaryVariantId().getVariantId()
				.toLowerCase());
	}
}
