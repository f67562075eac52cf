/*
 * Resolves a URL to a publication through page or binary metadata. It tries each metadata type in
 * declaration order and, for each type, a bounded series of paths derived from the URL. The first
 * metadata object found for a type decides that type's result. A page or binary meta supplies the
 * publication id, the host and port are parsed from the URL with OptionMatcher.URL_PATTERN, and
 * protocol and path stay empty.
 */
package com.telmerex.dynamiccontent.publication.mappingsstrategy.impl;

import com.telmerex.dynamiccontent.meta.resolver.MetaDataIdentifier;
import com.telmerex.dynamiccontent.meta.resolver.MetaDataType;
import com.telmerex.dynamiccontent.meta.resolver.MetaResolver;
import com.telmerex.dynamiccontent.meta.resolver.MetaResolverFactory;
import com.telmerex.dynamiccontent.publication.PublicationMapping;
import com.telmerex.dynamiccontent.publication.mappingsstrategy.AbstractMappingsStrategy;
import com.telmerex.dynamiccontent.publication.resolver.OptionMatcher;
import com.telmerex.dynamiccontent.util.RelativePathResolver;
import com.telmerex.meta.BinaryMeta;
import com.telmerex.meta.PageMeta;

import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaDataMappingsStrategy extends AbstractMappingsStrategy
{
    private final static Logger LOG = LoggerFactory.getLogger(MetaDataMappingsStrategy.class);
    
    public MetaDataMappingsStrategy(int pathScanDepth)
    {
    	super(pathScanDepth);
    }
    
	@Override
	public PublicationMapping resolvePublicationMapping(final String url)
	{
    	LOG.debug("Resolving: {}", url);
		
		PublicationMapping publicationMapping = null;
		
		// Attempt to find meta for the url
        for (MetaDataType e : MetaDataType.values())
        {
        	MetaDataIdentifier mdi = fetchMetaDataIdentifier(url, e);
            if (mdi != null)
            {
        		// Host and port are null when the URL does not match the pattern.
        		publicationMapping = new PublicationMapping(mdi.getPublicationId(), "", extractHost(url), extractPort(url), "", pathScanDepth);
        		break;
            }
        }
		
		return publicationMapping;
	}
	
    private MetaDataIdentifier fetchMetaDataIdentifier(final String urlPath, MetaDataType metaDataType)
    {
        MetaDataIdentifier metaDataIdentifier = null;
        // A metadata type with no registered resolver is skipped and yields null.
        MetaResolver<Object> metaResolver = (MetaResolver<Object>) MetaResolverFactory.getMetaPublicationResolver(metaDataType);
        if (metaResolver != null)
        {
        	// A depth of zero or less is raised to 1, so one path is always attempted. A depth of
        	// 3 tries up to three paths from RelativePathResolver and stops earlier when it
        	// returns null.
        	final int pathDepth = pathScanDepth < 1 ? 1 : pathScanDepth;  // always try at least one path
            final RelativePathResolver relativePathResolver = new RelativePathResolver(urlPath);
	        for (int i = 0; i < pathDepth; i++)
	        {
	        	final String path = relativePathResolver.resolve();
	        	LOG.debug("Resolving following path for meta: {}", path);
	        	if (path == null)
	        	{
	        		break;
	        	}
	            final Object metaInstance = metaResolver.resolve(-1, path);
	            // The first metadata found stops the scan for this type even if it is neither a
	            // page nor a binary meta; in that case the type yields null and the next type is
	            // tried.
	            if (metaInstance != null)
	            {
	                LOG.debug("Fetched meta data for URL: {}", urlPath);
	                metaDataIdentifier = resolveMetaDataIdentifier(metaInstance);
	                break;
	            }
	            LOG.debug("Could not find meta for URL: " + urlPath);
	        }
        }
        return metaDataIdentifier;
    }

    /**
     * Only PageMeta and BinaryMeta are recognised; any other object gives null.
     */
    private MetaDataIdentifier resolveMetaDataIdentifier(Object metaInstance)
    {
        MetaDataIdentifier metaDataIdentifier = null;
        if (metaInstance instanceof PageMeta)
        {
            PageMeta pm = (PageMeta) metaInstance;
            metaDataIdentifier = new MetaDataIdentifier(pm.getPublicationId(), pm.getURLPath());
        } else if (metaInstance instanceof BinaryMeta)
        {
            BinaryMeta bm = (BinaryMeta) metaInstance;
            metaDataIdentifier = new MetaDataIdentifier(bm.getPublicationId(), bm.getURLPath());
        }
        return metaDataIdentifier;
    }

    /**
     * Takes group 3 of the pattern: null if the URL does not match, and empty if it matches
     * without that group.
     */
    private String extractHost(String url)
    {
        Matcher matcher = OptionMatcher.URL_PATTERN.matcher(url);
        String host = null;
        if (matcher.matches())
        {
            host = matcher.group(3);
            if (host == null)
            {
                host = "";
            }
            LOG.debug("The host extracted from the url is: [{}]", host);
        }
        return host;
    }

    /**
     * Takes group 4 with its first character dropped; null if the URL does not match or the group
     * is absent.
     */
    private String extractPort(String url)
    {
        Matcher matcher = OptionMatcher.URL_PATTERN.matcher(url);
        String port = null;
        if (matcher.matches())
        {
            port = matcher.group(4);
            if (port != null)
            {
                port = port.substring(1);
            } else
            {
                port = null;
            }
            LOG.debug("The port extracted from the url is: [{}]", port);
        }
        return port;
    }
}
