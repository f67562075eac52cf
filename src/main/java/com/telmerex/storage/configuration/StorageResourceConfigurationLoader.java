package com.telmerex.storage.configuration;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;

/**
 *  Interface for StorageResourceConfigurationLoader. Assumes that the configuration defined
 *  according to the 'cd_storage_conf.xsd' schema.
 * 
 *
 */
public interface StorageResourceConfigurationLoader {

	/**
	 * The content of this file is expected to follow the schema named by CONFIG_SCHEMA_NAME.
	 */
	public static final String CONFIG_FILE_NAME = "cd_storage_conf.xml";
	
	public static final String CONFIG_SCHEMA_NAME = "schemas/cd_storage_conf.xsd";
	
	/**
	 * Returns configuration for the storage layer
	 * @return Configuration
	 * @throws ConfigurationException
	 */
	Configuration getConfiguration() throws ConfigurationException;

}
