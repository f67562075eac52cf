package com.telmerex.dynamiccontent.publication;

/**
 * Resolves a publication mapping from a full URL or from an identifier. The URL lookup may yield
 * null.
 */
public interface MappingsResolver
{
	/**
	 * Fetch publication mapping for given full url.
	 * @param url full url
	 * @return publication mapping
	 */
	PublicationMapping getPublicationMappingFromUrl(String url);
	
	/**
	 * Returns publication mapping for specific identifier (currently supported ID and publication url).
	 * @param structureGroupId_pageURL id or publication url
	 * @return publication mapping based on the publication url
	 */
	PublicationMapping getPublicationIdForIdentifier(String structureGroupId_pageURL);
	
}
