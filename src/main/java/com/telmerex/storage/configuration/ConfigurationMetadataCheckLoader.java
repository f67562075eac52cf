package com.telmerex.storage.configuration;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * ConfigurationMetadataCheckLoader warns about metadata types that are mapped
 * individually instead of through 'Metadata'.
 */
@Component
public class ConfigurationMetadataCheckLoader
{
	private static final Logger LOG = LoggerFactory.getLogger(ConfigurationMetadataCheckLoader.class);

    /**
     * A 'Metadata' mapping is expanded into these types. A direct mapping of any of them gets a
     * warning.
     */
    public static final String[] metadataTypes = new String[] {"BinaryVariant", "BinaryMeta", "ComponentMeta", "ComponentPresentationMeta", "ItemMeta",
        "PageMeta", "Publication", "Reference", "Schema", "LinkInfo"};

    @Autowired
    private StorageResourceConfigurationLoader configurationLoader;
    
    /**
     * Initializes class and checks the type mappings.
     *
     * @throws ConfigurationException the configuration exception
     */
    @PostConstruct
    public void initialize() throws ConfigurationException
    {
        configure();
    }

    /**
     * Setup.
     *
     * @throws ConfigurationException the configuration exception
     */
    private void configure() throws ConfigurationException
    {
        Configuration config = configurationLoader.getConfiguration();
        // Check if any 'Metadata' types are mapped using the generic 'type
        // mapping'
        List<Configuration> pubMappings = ConfigurationHelper.getConfigurations(config, "/Configuration/ItemTypes/Item");
        // The global Item mappings are checked on their own first.
        Map<String, String> mergedMappings = getMergedTypeMappings(new HashMap<String, String>(), pubMappings);
        checkIncorrectMappings(mergedMappings);

        // If overrides typemappings, create a copy and clear and load in the
        // new ones so applicable mappings are still detected at pub-level
        List<Configuration> pubConfigurations = ConfigurationHelper.getConfigurations(config, "/Configuration/ItemTypes/Publication");

        for (Configuration pubConfiguration : pubConfigurations)
        {
            // Each publication starts from a copy, so its items never reach the global set or
            // another publication.
            Map<String, String> pubMergedMappings = new HashMap<>(mergedMappings);
            boolean overrides = Boolean.valueOf(pubConfiguration.getAttribute("defaultStorageId", "false"));
            List<Configuration> pubItemTypeConfigs = pubConfiguration.getChildrenByName("Item");

            // When overrides is true, only the publication's own Items are checked. Otherwise they
            // are merged over the global mappings.
            if (overrides)
            {
                pubMergedMappings = getMergedTypeMappings(new HashMap<String, String>(), pubItemTypeConfigs);
            }
            else
            {
                pubMergedMappings = getMergedTypeMappings(pubMergedMappings, pubItemTypeConfigs);
            }
            // A direct global mapping is therefore warned about again for each publication that
            // does not override.
            checkIncorrectMappings(pubMergedMappings);
        }
    }

    /**
     * Warn user if they mapped a metadata type directly instead of using
     * 'Metadata' in the configuration file.
     */
    private void checkIncorrectMappings(Map<String, String> mappings)
    {
        for (String metadataType : metadataTypes)
        {
            // The match is exact and case-sensitive, unlike the 'Metadata' check in
            // ConfigurationItemTypeLoader.
            if (mappings.containsKey(metadataType))
            {
                LOG.warn("Type mapping: '{}' for storage: {} was found, typeMapping should be 'Metadata'", metadataType, mappings.get(metadataType));
            }
        }
    }

    /**
    * Take storages found already and add in new ones for this set
    * @param foundMappings
    *            current set of mappings to merge from
    * @param configs
    *            new configs to load into merged mappings
    * @return merged mappings
    * @throws ConfigurationException when required attributes are missing
    */
    private Map<String, String> getMergedTypeMappings( Map<String, String> foundMappings, final List<Configuration> configs )
        throws ConfigurationException
    {
        // The input map is copied, so the caller's map is never changed. A later config with the
        // same type replaces the earlier storage id.
        final Map<String, String> mergedMappings = new HashMap<>( foundMappings );

        for ( Configuration pubMapping : configs )
        {
            final String type = pubMapping.getAttribute( "typeMapping" );
            final String storageId = pubMapping.getAttribute( "storageId" );
            mergedMappings.put( type, storageId );
        }

        return mergedMappings;
    }
}
