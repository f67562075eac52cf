/*
 * Bundles a metadata type with a serializable key value for caching; each subclass decides which
 * metadata identifier the key stands for.
 */
package com.telmerex.dynamiccontent.meta.resolver;

import java.io.Serializable;

public abstract class MetaDataCacheKey implements Serializable {
	private final Serializable cacheKey;
	private final MetaDataType metaDataType;

	public MetaDataCacheKey(MetaDataType metaDataType, Serializable cacheKey) {
		this.cacheKey = cacheKey;
		this.metaDataType = metaDataType;
	}

	public Serializable getCacheKey() {
		return this.cacheKey;
	}

	public MetaDataType getMetaDataType() {
		return this.metaDataType;
	}

	/**
	 * Subclasses derive this identifier themselves, since the base class holds only the type and
	 * the key value.
	 */
	public abstract MetaDataIdentifier getMetaDataIdentifier();
}
