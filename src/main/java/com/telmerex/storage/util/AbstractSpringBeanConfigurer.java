package com.telmerex.storage.util;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Base for components that register a Spring bean built from one storage configuration node.
 */
public abstract class AbstractSpringBeanConfigurer {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractSpringBeanConfigurer.class);
    protected ApplicationContext ctx;
    protected Configuration configuration;
    protected String storageId;

    public AbstractSpringBeanConfigurer(ApplicationContext ctx, Configuration configuration) {
        this.ctx = ctx;
        this.configuration = configuration;
        // If the Id attribute cannot be read, the error is only logged and storageId stays null.
        // Subclasses must cope with a null storageId.
        try {
            this.storageId = configuration.getAttribute(Constants.STORAGE_ID);
        } catch (ConfigurationException e) {
            LOG.error("Storage configuration could not be loaded", e);
        }
    }

    /**
     * Registers the Spring Bean of this component. Output
     * is loaded to the Spring context.
     *
     * @throws ConfigurationException in case of reading a wrong configuration entry
     */
    public abstract void configure() throws ConfigurationException;

    /**
     * Returns the Spring Bean Name for this component
     * @return the bean name
     */
    public abstract String getBeanName();

}
