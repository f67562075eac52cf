package com.telmerex.dynamiccontent.meta.resolver;

import com.telmerex.util.ObjectSize;
import com.telmerex.util.ObjectSizeProvider;

import java.io.Serializable;

/**
 * Key identifying cached meta data; it consists of three pieces of information
 * <li><b>publication Id</b>: Every page is associated to a publication id.
 * <li><b>relative path</b> : Every page is associated to relative path in its publication in CM. 
 * <li><b>{@link MetaDataType}</b>: Every page has certain meta data associated with it. 
 * Currently we are only storing/caching PageMeta and BinaryMeta.
 * 
 *
 */
public class MetaDataIdentifier extends MetaDataCacheKey implements ObjectSizeProvider, Serializable {

	private static final long serialVersionUID = -507993657973153700L;

	private int publicationId;
	private String relativePath;

	/**
	 * Creates an identifier without meta data type and cache key.
	 * @param publicationId the publication id
	 * @param relativePath the relative path
	 */
	public MetaDataIdentifier(int publicationId, String relativePath) {
		// With no meta data type and no cache key, neither adds anything to the object size.
		super(null, null);
		this.publicationId = publicationId;
		this.relativePath = relativePath;
	}

	public MetaDataIdentifier(int publicationId, String relativePath, MetaDataType metaDataType, Serializable key) {
		super(metaDataType, key);
		this.publicationId = publicationId;
		this.relativePath = relativePath;
	}

	public int getPublicationId() {
		return this.publicationId;
	}

	public String getRelativePath() {
		return this.relativePath;
	}

	/**
	 * Estimate: a fixed 12, plus the path, plus the cache key's text and the type name when they
	 * are present.
	 */
	@Override
	public int getObjectSize() {
		int size = 12 + ObjectSize.sizeofString(this.relativePath)
				+ (getCacheKey() != null ? ObjectSize.sizeofString(getCacheKey().toString()) : 0)
				+ (getMetaDataType() != null ? ObjectSize.sizeofString(getMetaDataType().name()) : 0);
		return size;
	}

	/**
	 * The identifier serves as its own meta data identifier.
	 */
	@Override
	public MetaDataIdentifier getMetaDataIdentifier() {
		return this;
	}

}
