package com.telmerex.dynamiccontent.meta.resolver;

import com.telmerex.dynamiccontent.meta.resolver.impl.BinaryMetaPublicationResolver;
import com.telmerex.dynamiccontent.meta.resolver.impl.BinaryMetaResolver;
import com.telmerex.dynamiccontent.meta.resolver.impl.PageMetaPublicationResolver;
import com.telmerex.dynamiccontent.meta.resolver.impl.PageMetaResolver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MetaResolverFactory is responsible for providing appropriate {@link MetaResolver} based on the
 * meta data type provided. 
 * 
 * Provides instance of MetaResolver for fetching BinaryMeta and PageMeta.
 * 
 * Implementations of {@link BinaryMetaResolver} and {@link PageMetaResolver} are provided in the
 * {@link com.telmerex.dynamiccontent.meta.resolver.impl} package. 
 * 
 *
 */
public class MetaResolverFactory<T> {

	private final static Logger LOG = LoggerFactory.getLogger(MetaResolverFactory.class);

	/**
	 * Gets the meta resolver for caching of meta data items, currently only two fetchers has been implemented.
	 * 
	 * @param metaDataType the meta data type
	 * @return instance of a type of MetaResolver for fetching meta data item, or null for other types
	 */
	public static <T> MetaResolver<T> getMetaResolver(MetaDataType metaDataType) {
		// Stays null for NONE, so callers must check the result before resolving.
		MetaResolver<T> metaResolver = null;
		// A null type throws NullPointerException here, before any comparison.
		LOG.debug("Fetching meta resolver for {} meta data type.", metaDataType.name());
		// The cast is unchecked. T must be PageMetaDataCacheKey for pages and
		// BinaryMetaDataCacheKey for binaries. Otherwise the ClassCastException surfaces later, at
		// the caller's use.
		if (metaDataType == MetaDataType.PAGE_META) {
			metaResolver = (MetaResolver<T>) new PageMetaResolver();
		} else if (metaDataType == MetaDataType.BINARY_META) {
			metaResolver = (MetaResolver<T>) new BinaryMetaResolver();
		}
		return metaResolver;
	}

	/** 
	 * Get the right meta publication resolver based on the meta data type.
	 * 
	 * @param metaDataType the meta data type
	 * @return instance of a type of MetaResolver for fetching meta data item, or null for other types
	 */
	public static <T> MetaResolver<T> getMetaPublicationResolver(MetaDataType metaDataType) {
		MetaResolver<T> metaResolver = null;
		LOG.debug("Fetching meta publication resolver for {} meta data type.", metaDataType.name());
		// These resolvers return the bare PageMeta or BinaryMeta rather than a cache key, so T
		// must be that type.
		if (metaDataType == MetaDataType.PAGE_META) {
			metaResolver = (MetaResolver<T>) new PageMetaPublicationResolver();
		} else if (metaDataType == MetaDataType.BINARY_META) {
			metaResolver = (MetaResolver<T>) new BinaryMetaPublicationResolver();
		}
		return metaResolver;
	}
}
