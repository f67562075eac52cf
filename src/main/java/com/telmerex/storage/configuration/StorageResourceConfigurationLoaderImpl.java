/*
 * Supplies the storage configuration by asking the injected ConfigurationLoader for
 * cd_storage_conf.xml with schema schemas/cd_storage_conf.xsd on each getConfiguration call,
 * keeping no copy itself.
 */
package com.telmerex.storage.configuration;

import com.telmerex.cd.core.configuration.ConfigurationLoader;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StorageResourceConfigurationLoaderImpl implements StorageResourceConfigurationLoader
{
	@Autowired
	private ConfigurationLoader configurationLoader;

	@Override
	public Configuration getConfiguration() throws ConfigurationException
	{
		return configurationLoader.getConfiguration("cd_storage_conf.xml", "schemas/cd_storage_conf.xsd");
	}

}
