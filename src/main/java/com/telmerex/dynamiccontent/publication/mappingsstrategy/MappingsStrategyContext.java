/*
 * Links strategies into a singly linked chain. Each node asks its own strategy and passes the same
 * URL to the next node only when the answer is null, so the last node's result, null included, is
 * what the caller gets.
 */
package com.telmerex.dynamiccontent.publication.mappingsstrategy;

import com.telmerex.dynamiccontent.publication.PublicationMapping;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MappingsStrategyContext implements MappingsStrategy
{
	private final static Logger LOG = LoggerFactory.getLogger(MappingsStrategyContext.class);
	
	private MappingsStrategy strategy;
	private MappingsStrategyContext next;
	
	public MappingsStrategyContext(MappingsStrategy strategy)
	{
		this.strategy = strategy;
	}
	
	@Override
	public PublicationMapping resolvePublicationMapping(String url)
	{
		PublicationMapping publicationMapping = null;
		
		LOG.debug("Resolving url using strategy {}", strategy.getClass().getName());
		publicationMapping = strategy.resolvePublicationMapping(url);
		if (publicationMapping == null && next != null)
		{
			LOG.debug("Did not found publication in urlMappings or storage for url='{}'.", url);
			publicationMapping = next.resolvePublicationMapping(url);
		}
		
		return publicationMapping;
	}
	
	/**
	 * Replaces any existing successor and returns the argument, so calls can be chained to append
	 * further nodes.
	 */
	public MappingsStrategyContext addNext(MappingsStrategyContext next)
	{
		this.next = next;
		return next;
	}
	
}
