/*
 * Stores resolved page meta with its cache key under the page meta type.
 */
package com.telmerex.dynamiccontent.meta.resolver;

import com.telmerex.meta.PageMeta;

import java.io.Serializable;

public class PageMetaDataCacheKey extends MetaDataCacheKey {

	private final PageMeta pageMeta;

	public PageMetaDataCacheKey(PageMeta pageMeta, Serializable cacheKey) {
		super(MetaDataType.PAGE_META, cacheKey);
		this.pageMeta = pageMeta;
	}

	public PageMeta getPageMeta() {
		return this.pageMeta;
	}

	@Override
	public MetaDataIdentifier getMetaDataIdentifier() {
		// The identifier comes from the page meta's publication id and URL path, so pageMeta must
		// not be null.
		return new MetaDataIdentifier(this.pageMeta.getPublicationId(), this.pageMeta.getURLPath(),
				MetaDataType.PAGE_META, getCacheKey());
	}

}
