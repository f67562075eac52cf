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
 * Builds the item type to storage mappings once, at bean creation. getMappings returns this same
 * map, not a copy.
 */
@Component
public class ConfigurationItemTypeLoader{
    private static final Logger LOG = LoggerFactory.getLogger( ConfigurationItemTypeLoader.class );
    private final Map<String, TypeMapping> mappings = new HashMap<String, TypeMapping>();

    @Autowired
    private StorageResourceConfigurationLoader configurationLoader;

    @PostConstruct
    public void initialize() throws ConfigurationException {
        configure();
    }

    private void configure() throws ConfigurationException {

        Configuration itemTypes = ConfigurationHelper.getConfiguration(
                configurationLoader.getConfiguration(), "/Configuration/ItemTypes");
        // When the ItemTypes node is absent, nothing is loaded and the map stays empty.
        if (itemTypes != null) {
            TypeMapping defaultMapping = new TypeMapping(
                    itemTypes.getAttribute("defaultStorageId"),
                    getCached(itemTypes));
            LOG.info("Loaded default storage: {}", defaultMapping.getStorageId());
            // Entries go into one HashMap, so an entry with the same mapping key as an earlier one
            // replaces it. Publication entries are loaded last, so their entries win over global
            // ones with the same key.
            mappings.put(defaultMapping.getMappingKey(), defaultMapping);

            // first get the items that has no publication Id and store
            // them in default category
            LOG.debug("Loading default global typeMappings");
            // -1 marks Item mappings that belong to no publication.
            loadItemTypeMappings(itemTypes.getChildrenByName("Item"),
                    mappings, -1);
            // then iterate through all publications and load their
            // specific mapping
            LOG.debug("Loading publication storage mappings");
            loadPublicationMappings(itemTypes, mappings);
        }
    }
    
    private boolean getCached(Configuration mapping) throws ConfigurationException{
    	// Boolean.valueOf gives true only for "true", ignoring case. Any other value, and a
    	// missing attribute, gives false.
    	return Boolean.valueOf(mapping.getAttribute("cached", "false"));
    }


    /**
     * Load all publication elements from the ItemTypes node and store it in the
     * provided mappings Map.
     * 
     * @param itemTypes
     * @param mappings
     * @throws ConfigurationException
     */
    private void loadPublicationMappings(Configuration itemTypes,
                                         Map<String, TypeMapping> mappings)
            throws ConfigurationException {
        List<Configuration> pubTypes = itemTypes
                .getChildrenByName("Publication");
        for (Configuration pubType : pubTypes) {
            // a publication might not specify a storage id or caching,
            // in which case no publication default mapping is added

            String storageId = pubType.getAttribute("defaultStorageId", "");
            boolean cached = getCached(pubType);
            // Id is read even when no default mapping is added, because the Item mappings below
            // are keyed to it.
            int publicationId = pubType.getAttributeAsInt("Id");
            // A publication default is added only when it names a storage or turns caching on. Its
            // Item mappings are loaded either way.
            if (StringUtils.isNotEmpty(storageId) || cached) {
                TypeMapping mapping = new TypeMapping(storageId,
                        cached, publicationId);
                LOG.info("Loaded publication: {} default storage: {}",
                         publicationId, storageId);
                mappings.put(mapping.getMappingKey(), mapping);
            }

            // load the specific type mappings from the publication
            LOG.debug("Loading specific typeMappings for publication: {}", publicationId);
            loadItemTypeMappings(pubType.getChildrenByName("Item"), mappings,
                    publicationId);
        }
    }

    /**
     * Load each Item element from the ItemTypes collection and stores it in the
     * provided mappings Map.
     * 
     * @param typeMappings
     * @param loadedMappings
     * @param publicationId
     * @throws ConfigurationException
     */
    private void loadItemTypeMappings(List<Configuration> typeMappings,
                                      Map<String, TypeMapping> loadedMappings, int publicationId)
            throws ConfigurationException {
        for (Configuration typeMapping : typeMappings) {
            String storageId = typeMapping.getAttribute("storageId");
            boolean cached = getCached(typeMapping);
            String itemExtension = typeMapping.getAttribute("itemExtension", "");
            String type = typeMapping.getAttribute("typeMapping");
            // Each Item needs a typeMapping attribute, because the Metadata check below calls a
            // method on it.
            TypeMapping mapping = new TypeMapping(type, storageId, cached, itemExtension, publicationId);
            // a single Metadata entry in the configuration is duplicated
            // for all the metadata types during initialization
            if (type.equalsIgnoreCase("Metadata")) {
                transformMetadataMapping(mapping, loadedMappings);
            } else {
                LOG.debug("Loaded mapping: {} to storage: {}", mapping, storageId);
                loadedMappings.put(mapping.getMappingKey(), mapping);
            }
        }
    }

    /**
     * Extract all the metadata types and iterate through each creating a new
     * mapping for it.
     * 
     * @param metadataMapping
     * @param loadedMappings
     */
    private void transformMetadataMapping(TypeMapping metadataMapping,
                                          Map<String, TypeMapping> loadedMappings) {
        // One copy is made per entry in metadataTypes. If that list is empty, a Metadata item adds
        // no mapping.
        for (String metadataType : ConfigurationMetadataCheckLoader.metadataTypes) {
            TypeMapping copyType = metadataMapping.copyForType(metadataType);
            LOG.debug("Loaded mapping: {} to storage: {}", copyType, copyType.getStorageId() );
            loadedMappings.put(copyType.getMappingKey() , copyType);
        }
    }

    public Map<String, TypeMapping> getMappings() {
        return mappings;
    }

}
