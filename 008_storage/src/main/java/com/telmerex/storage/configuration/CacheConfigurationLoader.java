package com.telmerex.storage.configuration;

import com.telmerex.cache.CacheFactory;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Internal class responsible for loading the object cache configuration
 * and configuring the object cache.
 */
@Component
public class CacheConfigurationLoader {

	private boolean cacheEnabled;

	@Autowired
	private StorageResourceConfigurationLoader configurationLoader;

	/**
	 * Intialization method.
	 *
	 * @throws ConfigurationException
	 */
	@PostConstruct
	public void initialize() throws ConfigurationException {
		configure();
	}

	private void configure() throws ConfigurationException {
		Configuration config = configurationLoader.getConfiguration();
		// Without an ObjectCache section the cache counts as disabled and CacheFactory is left
		// unconfigured.
		Configuration cacheConfig = ConfigurationHelper.getConfiguration(config, "/Configuration/Global/ObjectCache");

		if (cacheConfig != null) {
			// Enabled defaults to false, so the section alone does not switch the cache on.
			cacheEnabled = cacheConfig.getBooleanValue("Enabled", false);
			if (cacheEnabled) {
				// CacheFactory is configured only when Enabled is true.
				CacheFactory.getInstance().configure(cacheConfig);
			}
		} else {
			cacheEnabled = false;
		}
	}

	/**
	 * Returns whether the cache is enabled (true) or disabled (false)
	 *
	 * @return true if the cache has been enabled, false if disabled or not
	 *         specified.
	 */
	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

}
