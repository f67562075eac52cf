/*
 * Base for classes that register Spring beans for one storage. It keeps the application context
 * and the storage's configuration, and reads the storage Id that subclasses use to name their
 * beans.
 */
package com.telmerex.storage.util;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public abstract class AbstractSpringBeanConfigurer
{
    private Logger log = LoggerFactory.getLogger(AbstractSpringBeanConfigurer.class);
    protected ApplicationContext ctx;
    protected Configuration configuration;
    protected String storageId;

    public AbstractSpringBeanConfigurer(ApplicationContext ctx, Configuration configuration)
    {
        this.ctx = ctx;
        this.configuration = configuration;

        try
        {
            // A failed read is only logged and storageId stays null, so bean names built from it
            // begin with "null".
            storageId = configuration.getAttribute(Constants.STORAGE_ID);
        } catch (ConfigurationException e)
        {
            log.error("Storage configuration could not be loaded", e);
        }
    }

    public abstract String getBeanName();

    public abstract void configure() throws ConfigurationException;


}
