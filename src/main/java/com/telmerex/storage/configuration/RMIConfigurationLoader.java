/*
 * Once after injection, reads the ListenerPort attribute of Global/RMIChannel in the storage
 * configuration and, when it is present, passes it to
 * TelmerexRMISocketFactory.setRMIChannelListener.
 */
package com.telmerex.storage.configuration;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.util.TelmerexRMISocketFactory;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Sets the RMI port to the configured value
 */
@Component
public class RMIConfigurationLoader
{
	private static final Logger LOG = LoggerFactory.getLogger(RMIConfigurationLoader.class);

	private static final String CONFIG_GLOBAL = "Global";
	
	private static final String CONFIG_RMI_CHANNEL = "RMIChannel";
    
	private static final String CONFIG_RMI_LISTENER_PORT = "ListenerPort";
	
	@Autowired
	private StorageResourceConfigurationLoader configurationLoader;
	
	@PostConstruct
	public void determineRMISocketFactory() throws ConfigurationException
	{
		Configuration storageConfiguration = configurationLoader.getConfiguration();

        // assumes the Global and RMIChannel elements exist
        Configuration rmiConfig = storageConfiguration.getChild(CONFIG_GLOBAL).getChild(CONFIG_RMI_CHANNEL);

        // -1 is the default when the attribute is absent and means the socket factory is not
        // called.
        int rmiPort = rmiConfig.getAttributeAsInt(CONFIG_RMI_LISTENER_PORT, -1);
        if (rmiPort != -1)
        {
        	LOG.info("Setting RMI Listener port to: {}", rmiPort);
        	TelmerexRMISocketFactory.setRMIChannelListener(rmiPort);
        }
	}
}
