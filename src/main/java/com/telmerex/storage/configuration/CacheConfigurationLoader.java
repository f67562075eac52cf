package com.telmerex.storage.configuration;

import com.telmerex.cache.CacheFactory;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * CacheConfigurationLoader configures the object cache.
 */
@Component
public class CacheConfigurationLoader
{
    /** The constant OBJECT_CACHE_PATH. */
    public static final String OBJECT_CACHE_PATH = "/Configuration/Global/ObjectCache";

    /**
     * The Cache enabled
     */
    private boolean isCacheEnabled = false;
    
    @Autowired
    private StorageResourceConfigurationLoader configurationLoader;
    
    /**
     * Initializes class and loads cache configuration.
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
    public void configure() throws ConfigurationException
    {
        Configuration cacheConfig = ConfigurationHelper.getConfiguration(configurationLoader.getConfiguration(),
                OBJECT_CACHE_PATH);
        CacheFactory cacheFactory = CacheFactory.getInstance();

        // A missing ObjectCache element and a missing Enabled value both count as disabled.
        boolean isCacheEnabled = (cacheConfig != null) ? cacheConfig.getBooleanValue("Enabled", false) : false;

        /*
         * An already enabled cache factory counts as enabled, whatever the configuration says.
         */
        if (cacheFactory.isEnabled())
        {
            this.isCacheEnabled = true;
        }
        else if(isCacheEnabled)
        {
            // The factory is configured only when it is not enabled yet, so an enabled factory is
            // never configured a second time.
            cacheFactory.configure(cacheConfig);
            this.isCacheEnabled = true;
        }
        else
        {
            // The flag is reset explicitly because configure is public and can run again.
            this.isCacheEnabled = false;
        }
    }

    public boolean isCacheEnabled()
    {
        return isCacheEnabled;
    }
}
