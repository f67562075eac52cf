package com.telmerex.storage.util;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

/**
 * Registers in the Spring context the data source and entity manager factory beans of the database storages.
 */
public final class SpringContextDynamicConfigurer {

    private static final Logger LOG = LoggerFactory.getLogger(SpringContextDynamicConfigurer.class);

    private SpringContextDynamicConfigurer() {
    }

    /**
     * Registers the beans of each storage of type persistence in the storage configuration.
     */
    public static void configure(ApplicationContext ctx, Configuration configuration) throws ConfigurationException {
        String path = "/Configuration/Global/Storages/Storage[@Type='" + Constants.STORAGE_TYPE_PERSISTENCE + "']";
        for (Configuration storage : ConfigurationHelper.getConfigurations(configuration, path)) {
            configureDatasource(ctx, storage);
        }
    }

    /**
     * Registers the data source, by JNDI name or JDBC (pooled when a Pool is configured), and the entity manager
     * factory of one database storage; the tables are made when the storage says generateDDL="true".
     */
    public static void configureDatasource(ApplicationContext ctx, Configuration storage) throws ConfigurationException {
        LOG.info("Registering the data source and entity manager factory of storage {}", storage.getAttribute(Constants.STORAGE_ID, ""));
        if (storage.hasAttribute(Constants.JNDINAME)) {
            new JNDIDataSourceBeanConfigurer(ctx, storage).configure();
        } else {
            new JDBCDataSourceBeanConfigurer(ctx, storage).configure();
            new PooledDataSourceBeanConfigurer(ctx, storage).configure();
        }
        new EntityManagerFactoryBeanConfigurer(ctx, storage).configure(Boolean.parseBoolean(storage.getAttribute("generateDDL", "false")));
    }
}
