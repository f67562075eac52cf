package com.telmerex.dynamiccontent.publication.mappingsstrategy;

import com.telmerex.dynamiccontent.publication.PublicationMapping;

/**
 * A null result means no match, so MappingsStrategyContext tries the next strategy.
 */
public interface MappingsStrategy
{
	/**
	 * Fetch publication mapping for given full url using specific strategy.
	 * @param urlPart full url
	 * @return publication mapping
	 */
	PublicationMapping resolvePublicationMapping(String urlPart);
}
