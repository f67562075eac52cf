/*
 * Matches URLs against publication mappings declared in configuration. They are read once in the
 * constructor into a synchronized list, and on every call that list is handed to a new
 * PublicationResolverImpl, which picks the match. Each Host element under a publication entry
 * becomes its own mapping carrying the configured depth, so one publication can answer on several
 * hosts, protocols, ports or paths.
 */
package com.telmerex.dynamiccontent.publication.mappingsstrategy.impl;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.dynamiccontent.publication.PublicationMapping;
import com.telmerex.dynamiccontent.publication.mappingsstrategy.AbstractMappingsStrategy;
import com.telmerex.dynamiccontent.publication.resolver.PublicationResolver;
import com.telmerex.dynamiccontent.publication.resolver.PublicationResolverImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StaticMappingsStrategy extends AbstractMappingsStrategy
{
    private final static Logger LOG = LoggerFactory.getLogger(StaticMappingsStrategy.class);
    /**
     * Filled only during construction; after that, resolution only reads it through the resolver.
     */
    private final List<PublicationMapping> publicationStaticMappings = Collections.synchronizedList(new ArrayList<PublicationMapping>());
    private Configuration urlConfiguration;
    
    protected static final String CONFIG_PUBLICATIONS = "Publications";
    protected static final String CONFIG_HOST = "Host";
    protected static final String CONFIG_PROTOCOL = "Protocol";
    protected static final String CONFIG_PATH = "Path";
    protected static final String CONFIG_DOMAIN = "Domain";
    protected static final String CONFIG_PORT = "Port";
    protected static final String CONFIG_PUBLICATIONID = "Id";

    
    public StaticMappingsStrategy(Configuration configuration, int pathScanDepth)
    {
    	super(pathScanDepth);
    	this.urlConfiguration = configuration;
        populateUrlMappings();
    }
    
	@Override
	public PublicationMapping resolvePublicationMapping(String fullURL)
	{
    	LOG.debug("Resolving: {}", fullURL);
		final PublicationResolver publicationResolver = new PublicationResolverImpl();
		// The resolver's answer goes straight back to the chain, where a null result lets the next
		// strategy run.
		return publicationResolver.resolvePublicationByURL(fullURL, publicationStaticMappings);
	}

	/**
	 * A null configuration section makes getUrlMappingsFromConfig throw a ConfigurationException.
	 * It is logged here and the list is left empty, so construction still succeeds.
	 */
	private void populateUrlMappings()
	{
        try
        {
            List<Configuration> urlMappingConfigs = getUrlMappingsFromConfig();
            if (urlMappingConfigs != null)
            {
                for (Configuration urlMappingConfig : urlMappingConfigs)
                {
                    // A publication entry without an Id attribute maps to id 0. For example, two
                    // Host children under Id 5 add two mappings, both with id 5.
                    int pubId = urlMappingConfig.getAttributeAsInt(CONFIG_PUBLICATIONID, 0);
                    List<Configuration> hostConfigurations = urlMappingConfig.getChildrenByName(CONFIG_HOST);
                    for (Configuration hostConfig : hostConfigurations)
                    {
                        // Absent host attributes become empty strings rather than null.
                        String domain = hostConfig.getAttribute(CONFIG_DOMAIN, "");
                        String protocol = hostConfig.getAttribute(CONFIG_PROTOCOL, "");
                        String path = hostConfig.getAttribute(CONFIG_PATH, "");
                        String port = hostConfig.getAttribute(CONFIG_PORT, "");
        				publicationStaticMappings.add(new PublicationMapping(pubId, protocol, domain, port, path, pathScanDepth));
                    }
                }
            }
		} catch (ConfigurationException e)
		{
            LOG.error("Error while trying to load configuration file: ", e);
		}
	}
    
    private List<Configuration> getUrlMappingsFromConfig() throws ConfigurationException
    {
    	if (urlConfiguration == null)
        {
            throw new ConfigurationException("The URLMappings in cd_dynamic_conf.xml is not configured.");
        }
    	return urlConfiguration.getChild(CONFIG_PUBLICATIONS).getChildren(); 
    }

}
