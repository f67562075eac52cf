/*
 * Builds a map from lower-cased mapping keys to TypeMapping objects from the ItemTypes element of
 * the storage configuration, once after injection. The default storage entry goes in first, then
 * the global Item mappings, then, for each Publication, an optional publication default followed
 * by that publication's Item mappings. All entries share one HashMap, so a later entry with the
 * same key replaces an earlier one. Item mappings of type Metadata are expanded into one entry per
 * name in ConfigurationMetadataCheckLoader.metadataTypes.
 */
package com.telmerex.storage.configuration;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.util.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * ConfigurationItemTypeLoader is responsible for loading the item type to
 * storage mappings.
 */
@Component
public class ConfigurationItemTypeLoader
{
	private static final Logger LOG = LoggerFactory.getLogger(ConfigurationItemTypeLoader.class);

    /** The Mappings. */
	private final Map<String, TypeMapping> mappings = new HashMap<>();

    @Autowired
    private StorageResourceConfigurationLoader configurationLoader;
    
    /**
     * Initializes class and loads the item type mappings.
     *
     * @throws ConfigurationException the configuration exception
     */
    @PostConstruct
    public void initialize() throws ConfigurationException
    {
        configure();
    }

    private void configure() throws ConfigurationException
    {
        // A missing ItemTypes element stops configure with a ConfigurationException before
        // anything is put in the map.
        Configuration itemTypes = ConfigurationHelper.getConfiguration(configurationLoader.getConfiguration(), 
                "/Configuration/ItemTypes");

        if (itemTypes == null)
        {
            throw new ConfigurationException("No ItemTypes configured. Unable to setup StorageManagerFactory.");
        }

        // First load in default mapping
        TypeMapping defaultMapping = new TypeMapping(itemTypes.getAttribute("defaultStorageId"),
                getCached(itemTypes));
        LOG.info("Loaded default storage: {}", defaultMapping.getStorageId());
        // Key is 'default', because this mapping has no type, no publication and no extension.
        mappings.put(defaultMapping.getMappingKey(), defaultMapping);
        
        // Then load any global typeMappings
        LOG.debug("Loading default global typeMappings");
        // -1 marks global mappings, and getMappingKey then adds no _pub suffix; e.g. typeMapping
        // Page with itemExtension xml gives key page_xml.
        loadItemTypeMappings(itemTypes.getChildrenByName("Item"), mappings, -1);
 
        // Then load in mappings for separate publications
        LOG.debug("Loading publication storage mappings");
        loadPublicationMappings(itemTypes, mappings);
    }

    private boolean getCached(Configuration mapping) throws ConfigurationException
    {
        // A missing attribute reads as "false"; Boolean.valueOf gives true only for "true" in any
        // letter case, so any other text also gives false.
        return Boolean.valueOf(mapping.getAttribute("cached", "false"));
    }

    /**
     * Load publication default storages and publication type mappings.
     */
    private void loadPublicationMappings(final Configuration itemTypes, final Map<String, TypeMapping> mappings)
            throws ConfigurationException
    {
        List<Configuration> pubTypes = itemTypes.getChildrenByName("Publication");

        for (Configuration pubType : pubTypes)
        {
            // Defaults to empty when absent, so the check below can skip a publication that has
            // neither a default storage nor the cached flag.
            String storageId = pubType.getAttribute("defaultStorageId", "");
            boolean cached = getCached(pubType);

            // The Id becomes the _pub suffix of every key for this publication, e.g. Id 5 gives
            // default_pub5 for the publication default.
            int publicationId = pubType.getAttributeAsInt("Id");

            // A publication with only cached=true still gets a default entry, with an empty
            // storage id.
            if (StringUtils.isNotEmpty(storageId) || cached)
            {
                TypeMapping mapping = new TypeMapping(storageId, cached, publicationId);
                LOG.info("Loaded publication: {} default storage: {}", publicationId, storageId);
                mappings.put(mapping.getMappingKey(), mapping);
            }
            // Add in specific ItemType mappings for publication
            LOG.debug("Loading specific typeMappings for publication: {}", publicationId);
            // Item mappings of the publication are loaded even when it has no default entry of its
            // own.
            loadItemTypeMappings(pubType.getChildrenByName("Item"), mappings, publicationId);
        }
    }

    /**
     * Load item type mappings, globally when publicationId is -1. These
     * mappings determine the item extension to storage mappings; a
     * 'Metadata' mapping is expanded into one mapping per metadata type.
     */
    private void loadItemTypeMappings(List<Configuration> typeMappings,
                                      Map<String, TypeMapping> loadedMappings, int publicationId) throws ConfigurationException
    {
        for (Configuration typeMapping : typeMappings)
        {
            String storageId = typeMapping.getAttribute("storageId");
            boolean cached = getCached(typeMapping);
            // An absent itemExtension is empty, which leaves the key without an extension suffix.
            String itemExtension = typeMapping.getAttribute("itemExtension", "");
            String type = typeMapping.getAttribute("typeMapping");

            TypeMapping mapping = new TypeMapping(type, storageId, cached, itemExtension, publicationId);
            
            // The check ignores case, so 'metadata' is expanded too, and the Metadata entry itself
            // is never stored under its own key.
            if (type.equalsIgnoreCase("Metadata"))
            {
                transformMetadataMapping(mapping, loadedMappings);
            }
            else
            {
                LOG.debug("Loaded mapping: {} to storage: {}", mapping, storageId);
                loadedMappings.put(mapping.getMappingKey(), mapping);
            }
        }
    }

    /**
     * Create multiple metadata type mappings for each metadata 'sub' type.
     */
    private void transformMetadataMapping(TypeMapping metadataMapping, Map<String, TypeMapping> loadedMappings)
    {
    	for(String metadataType : ConfigurationMetadataCheckLoader.metadataTypes)
    	{
    		// Each copy keeps the storage, cached flag, extension and publication and changes only
    		// the type; e.g. Metadata for publication 5 gives keys such as itemmeta_pub5 and
    		// pagemeta_pub5.
    		TypeMapping copyType = metadataMapping.copyForType(metadataType);
            LOG.debug("Loaded mapping: {} to storage: {}", copyType, copyType.getStorageId());
            loadedMappings.put(copyType.getMappingKey(), copyType);
    	}
    }
    
    public Map<String, TypeMapping> getMappings()
    {
        return mappings;
    }
	
}
