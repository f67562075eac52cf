/*
 * Resolves an identifier by a direct storage lookup on the configured property and always returns
 * a mapping. Only the id is filled, and it is -1 when no single publication matches.
 */
package com.telmerex.dynamiccontent.publication.mappingsstrategy.impl;

import com.telmerex.configuration.Configuration;
import com.telmerex.dynamiccontent.publication.PublicationMapping;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageMappingsStrategy extends AbstractStorageMappingsStrategy
{
    private final static Logger LOG = LoggerFactory.getLogger(StorageMappingsStrategy.class);
    
    public StorageMappingsStrategy(Configuration configuration, int pathScanDepth)
    {
    	super(configuration, pathScanDepth);
    }
    
    @Override
	public PublicationMapping resolvePublicationMapping(String propertyValue)
	{
    	LOG.debug("Resolving: {}", propertyValue);
    	int pubId = getPublicationIdForIdentifierFromStorage(propertyValue);
		// Never null, so this strategy ends any chain it sits in.
		return new PublicationMapping(pubId, "", "", "", "", pathScanDepth);
	}
}
