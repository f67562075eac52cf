/*
 * Works out the storage id, item extension and caching flag for a publication, type mapping and
 * item extension by applying configured type mappings from most general to most specific. Each
 * result is stored in a concurrent map keyed "publicationId:typeMapping:itemExtension" and
 * returned from there on later calls. Within this class that map is only added to, so a result is
 * fixed once it has first been computed.
 */
package com.telmerex.storage.management;

import com.telmerex.configuration.ConfigurationException;
import com.telmerex.storage.DAOProperties;
import com.telmerex.storage.configuration.CacheConfigurationLoader;
import com.telmerex.storage.configuration.ConfigurationItemTypeLoader;
import com.telmerex.storage.configuration.TypeMapping;
import com.telmerex.util.StringUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Loads the DAO properties from the configured item type mappings and keeps
 * them cached per publication, type mapping and item extension.
 */
@Component
public class DAOPropertiesLoaderImpl implements DAOPropertiesLoader {

	private static final Logger LOG = LoggerFactory.getLogger(DAOPropertiesLoaderImpl.class);

	@Autowired
	private CacheConfigurationLoader cacheConfigurationLoader;

	@Autowired
    private ConfigurationItemTypeLoader itemTypeLoader;
	
	private Map<String, DAOProperties> cachedProperties = new ConcurrentHashMap<String, DAOProperties>();

	@Override
	public DAOProperties getDAOProperties(int publicationId, String typeMapping, String itemExtension) throws ConfigurationException {

		// A null item extension becomes the text "null" in the key, for example "5:page:null".
		String propertyCacheKey = publicationId + ":" + typeMapping + ":" + itemExtension;
		if (cachedProperties.containsKey(propertyCacheKey)) {
			return cachedProperties.get(propertyCacheKey);
		}

		DAOProperties daoProperties = new DAOProperties(publicationId, typeMapping);

		Map<String, TypeMapping> typeMappings = itemTypeLoader.getMappings();

		// This ConfigurationException is turned into a StorageException by the storage manager's
		// getDAO.
		if (typeMappings.isEmpty()) {
			throw new ConfigurationException("No item type mappings configured. Unable to get DAO properties.");
		}

		// default properties
		TypeMapping defaultMapping = typeMappings.get("default");
		// The "default" mapping sets the base storage id and caching flag that the later checks
		// may override.
		daoProperties.setStorageId(defaultMapping.getStorageId());
		daoProperties.setCached(defaultMapping.isCached());

		LOG.debug("Default storage provider has caching set to: " + daoProperties.isCached());
				
		// Each match overrides the ones before it, so the last matching key wins. For type "Page",
		// extension "jsp" and publication 5, the keys checked in order are page, page_jsp,
		// default_pub5, page_pub5 and page_pub5_jsp. This means a publication default overrides a
		// type-plus-extension mapping.
		checkTypeMapping(typeMapping, daoProperties, typeMappings);
		checkTypeMapping(typeMapping + "_" + itemExtension, daoProperties, typeMappings);
		checkTypeMapping("default_pub" + publicationId, daoProperties, typeMappings);
		checkTypeMapping(typeMapping + "_pub" + publicationId, daoProperties, typeMappings);
		checkTypeMapping(typeMapping + "_pub" + publicationId + "_" + itemExtension, daoProperties, typeMappings);

		// a cached DAO is only used when caching is also enabled globally
		if (daoProperties.isCached()) {

			// get the global cache setting, this is the overall master setting
			boolean globalCacheEnabled = cacheConfigurationLoader.isCacheEnabled();

			// The global setting can only turn caching off. When the resolved flag is true, it
			// becomes whatever the global setting is. When it is false, it stays false.
			LOG.debug("Requesting Cached DAO: " + typeMapping + ", checking Global cache is " + globalCacheEnabled);

			// false means "disable cache"
			daoProperties.setCached(globalCacheEnabled);
		}

		// The global check runs before this put, so the stored properties keep the global cache
		// setting as it was on the first load.
		cachedProperties.put(propertyCacheKey, daoProperties);
		LOG.debug("Loaded following dao Properties[" + daoProperties.toString()
				+ "] for publication/typeMapping/itemExtension: " + publicationId + " / " + typeMapping + " / "
				+ itemExtension);
		return daoProperties;
	}

    /**
     * Keys are lowercased before the lookup, so configured mapping keys only match if they are
     * stored in lower case. The storage id and item extension are replaced together, and only when
     * the mapping has a non-empty storage id. The caching flag is overridden by any matching
     * mapping, even one that has no storage id.
     */
    private void checkTypeMapping(String key, DAOProperties properties, Map<String, TypeMapping> typeMappings) {
        TypeMapping specificItemMapping = typeMappings.get(key.toLowerCase());
        if (specificItemMapping != null) {
            if (StringUtils.isNotEmpty(specificItemMapping.getStorageId())) {
                properties.setStorageId(specificItemMapping.getStorageId());
                properties.setItemExtension(specificItemMapping.getItemExtension());

            }

            properties.setCached(specificItemMapping.isCached());
        }
    }
    
}
