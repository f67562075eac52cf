/*
 * Resolves a URL or identifier to a PublicationMapping by running a freshly built chain of lookup
 * strategies and returning the first non-null answer. The constructor reads the path scan depth
 * once and builds four long-lived strategies from it. Full URLs go through static configuration,
 * storage path matching and then metadata, while identifiers go through static configuration and
 * then a direct storage lookup.
 */
package com.telmerex.dynamiccontent.publication;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.dynamiccontent.publication.mappingsstrategy.MappingsStrategyContext;
import com.telmerex.dynamiccontent.publication.mappingsstrategy.impl.DynamicStorageMappingsStrategy;
import com.telmerex.dynamiccontent.publication.mappingsstrategy.impl.MetaDataMappingsStrategy;
import com.telmerex.dynamiccontent.publication.mappingsstrategy.impl.StaticMappingsStrategy;
import com.telmerex.dynamiccontent.publication.mappingsstrategy.impl.StorageMappingsStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MappingsResolverImpl implements MappingsResolver
{
	private static final Logger LOG = LoggerFactory.getLogger(MappingsResolverImpl.class);
	private static final int MAX_DEPTH = 100;
	private static final String PATH_SCAN_DEPTH = "PathScanDepth";

	private final StaticMappingsStrategy staticMappingsStrategy;
	private final StorageMappingsStrategy storageMappingsStrategy;
	private final MetaDataMappingsStrategy metaDataMappingsStrategy;
	private final DynamicStorageMappingsStrategy dynamicStorageMappingsStrategy;
	
	public MappingsResolverImpl( Configuration configuration)
	{
		// The depth must be known before any strategy is built, since each one keeps it as the
		// limit on how many paths it scans.
		final int maxPathDepth = getMaxPathDepth(configuration);
		// get static configured mappings
		staticMappingsStrategy = new StaticMappingsStrategy( 
				ConfigurationHelper.getConfiguration(configuration, "/Configuration/URLMappings/StaticMappings"), 
				maxPathDepth);
		
		// prepare storage mappings resolver
		storageMappingsStrategy = new StorageMappingsStrategy(
				ConfigurationHelper.getConfiguration(configuration, "/Configuration/URLMappings/StorageMapping"), 
				maxPathDepth);
		
		// prepare dynamic storage mappings resolver
		dynamicStorageMappingsStrategy = new DynamicStorageMappingsStrategy(
				ConfigurationHelper.getConfiguration(configuration, "/Configuration/URLMappings/StorageMapping"), 
				maxPathDepth);

		// prepare metadata mappings resolver
		metaDataMappingsStrategy = new MetaDataMappingsStrategy( maxPathDepth);
	}

	/* (non-Javadoc)
	 * @see com.telmerex.dynamiccontent.publication.MappingsResolver#getPublicationMappingFromUrl(java.lang.String)
	 */
	@Override
	public PublicationMapping getPublicationMappingFromUrl(String urlPath)
	{
		LOG.debug("Getting publication mapping for {}", urlPath);
		
		// Order sets precedence: static mappings win over storage matches, which win over
		// metadata. A strategy runs only when those before it returned null, and null comes back
		// if all three do.
		MappingsStrategyContext mappingsStrategyContext = new MappingsStrategyContext( staticMappingsStrategy);
		// addNext returns the node it was given, so the second addNext hangs the metadata node
		// after the dynamic storage node rather than replacing it.
		mappingsStrategyContext.addNext(new MappingsStrategyContext( dynamicStorageMappingsStrategy))
			.addNext(new MappingsStrategyContext(metaDataMappingsStrategy));
		PublicationMapping publicationMapping = mappingsStrategyContext.resolvePublicationMapping(urlPath);
		
		return publicationMapping;
	}
	
	/**
	 * Returns publication mapping for specific identifier (currently supported ID and publication url).
	 * @param structureGroupId_pageURL id or publication url
	 * @return publication mapping based on the publication url
	 */
	@Override
	public PublicationMapping getPublicationIdForIdentifier(String structureGroupId_pageURL)
	{
		MappingsStrategyContext mappingsStrategyContext = new MappingsStrategyContext( staticMappingsStrategy);
		// The storage strategy always returns a mapping, possibly with id -1, so this chain never
		// yields null and callers must check the id instead.
		mappingsStrategyContext.addNext(new MappingsStrategyContext( storageMappingsStrategy));
		PublicationMapping publicationMapping = mappingsStrategyContext.resolvePublicationMapping(structureGroupId_pageURL);
		
		return publicationMapping;
	}

	/**
	 * Reads PathScanDepth from the URLMappings section and falls back to 100 when the section
	 * cannot be read or the value is not an integer; for example "5" gives 5 and "abc" gives 100.
	 * A missing attribute also ends at 100, whether the read throws or returns null, because
	 * parseInt rejects null. Zero and negative values are returned as parsed.
	 */
	private int getMaxPathDepth(Configuration configuration)
	{
		int depth = MAX_DEPTH;
		
		try
		{
			final Configuration urlMappings = ConfigurationHelper.getConfiguration(configuration, "/Configuration/URLMappings");
			String configuredDepth = urlMappings.getAttribute(PATH_SCAN_DEPTH);
			depth = Integer.parseInt(configuredDepth);
		}
		catch (ConfigurationException e) 
		{
			LOG.info("Unable to read {} attribute from URLMappings section of cd_dynamic_conf. Default value {} = {} will be used.", new Object[] {PATH_SCAN_DEPTH, PATH_SCAN_DEPTH, MAX_DEPTH});
		}
		catch (NumberFormatException e)
		{
			LOG.info("Unable to convert {} attribute to integer value. Default value {} = {} will be used.", new Object[] {PATH_SCAN_DEPTH, PATH_SCAN_DEPTH, MAX_DEPTH});
		}
		
		return depth;
	}
}
