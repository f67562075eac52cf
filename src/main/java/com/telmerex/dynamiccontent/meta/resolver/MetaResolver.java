package com.telmerex.dynamiccontent.meta.resolver;

/**
 * The implementations here log storage failures and return null instead of throwing.
 */
public interface MetaResolver<T> {

	/**
	 * Each MetaResolver implementation should override this method to fetch
	 * meta data by resolving publication id and path (URL).
	 * 
	 * @param publicationId the publication id
	 * @param path the URL path
	 * @return the resolved meta data, or null if none was found
	 */
	public T resolve(int publicationId, String path);

}
