/*
 * Pairs resolved binary meta with its cache key under the binary meta type, and derives an
 * identifier from that meta's publication id and URL path.
 */
package com.telmerex.dynamiccontent.meta.resolver;

import com.telmerex.meta.BinaryMeta;

import java.io.Serializable;

public class BinaryMetaDataCacheKey extends MetaDataCacheKey {

	private final BinaryMeta binaryMeta;

	public BinaryMetaDataCacheKey(BinaryMeta binaryMeta, Serializable cacheKey) {
		super(MetaDataType.BINARY_META, cacheKey);
		this.binaryMeta = binaryMeta;
	}

	public BinaryMeta getBinaryMeta() {
		return this.binaryMeta;
	}

	@Override
	public MetaDataIdentifier getMetaDataIdentifier() {
		// Builds a new identifier on each call and reads binaryMeta, so it must not be null.
		return new MetaDataIdentifier(this.binaryMeta.getPublicationId(), this.binaryMeta.getURLPath(),
				MetaDataType.BINARY_META, getCacheKey());
	}

}
