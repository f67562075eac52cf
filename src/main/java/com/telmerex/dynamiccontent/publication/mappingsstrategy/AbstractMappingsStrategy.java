/*
 * Base for every lookup strategy, holding the path scan depth that subclasses read when limiting
 * how many paths they try.
 */
package com.telmerex.dynamiccontent.publication.mappingsstrategy;

import com.telmerex.dynamiccontent.publication.PublicationMapping;

public abstract class AbstractMappingsStrategy implements MappingsStrategy
{
	protected int pathScanDepth;
	
	public AbstractMappingsStrategy(int pathScanDepth)
	{
		this.pathScanDepth = pathScanDepth;
	}
	
	@Override
	public abstract PublicationMapping resolvePublicationMapping(String url);
}
