/*
 * Wraps a storage's raw JDBC source in a commons-pool connection pool when the storage
 * configuration has a Pool child. It registers four bean definitions: the object pool, a
 * connection factory that draws from the bean registered under the BasicDataSource suffix, and a
 * poolable connection factory tying that factory to the pool. The fourth is a retrying pooling
 * data source over the pool, registered under the plain DataSource name that the entity manager
 * configurer looks up. Pool timings are read in seconds and converted to milliseconds by
 * getAttrAsMillis.
 */
package com.telmerex.storage.util;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;

import java.sql.Connection;
import java.util.concurrent.TimeUnit;

import org.apache.commons.dbcp.DataSourceConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.commons.pool.impl.StackKeyedObjectPoolFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

public class PooledDataSourceBeanConfigurer extends AbstractSpringBeanConfigurer {
    private static final Logger LOG = LoggerFactory.getLogger(PooledDataSourceBeanConfigurer.class);

    public PooledDataSourceBeanConfigurer(ApplicationContext ctx, Configuration configuration) {
		super(ctx, configuration);
	}

	@Override
	public void configure() {
        try {
            // Without a Pool child nothing is registered, and the raw source already holds the
            // DataSource name.
            if (!configuration.hasChild(Constants.POOL)) {
                return;
            }

            LOG.debug("Initializing Pooled data source");

            Configuration poolConfig = configuration.getChild(Constants.POOL);
            ConfigurableApplicationContext applicationContext = (ConfigurableApplicationContext) ctx;
            DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) applicationContext.getBeanFactory();
            // Only definitions are registered here; references by bean name between them are
            // resolved when the beans are instantiated.
            beanFactory.registerBeanDefinition(getPoolBeanName(), createPoolBeanDefinition(poolConfig));
            beanFactory.registerBeanDefinition(getDSConnectionFactoryBeanName(), createConnectionFactoryBeanDefinition());
            beanFactory.registerBeanDefinition(getPoolableConnectionFactoryBeanName(), createPollableConnectionFactoryBeanDefinition(poolConfig));
            beanFactory.registerBeanDefinition(getBeanName(), createPoolableDSBeanDefinition(poolConfig));

        } catch (ConfigurationException e) {
            LOG.error("Pooling configuration corrupted or incorrect", e);
            throw new IllegalStateException("Pooling configuration corrupted or incorrect", e);
        }
    }


    private AbstractBeanDefinition createPoolableDSBeanDefinition(Configuration poolConfig) {
        BeanDefinitionBuilder poolableDSBeanBuilder = BeanDefinitionBuilder.rootBeanDefinition(RetryPoolingDataSource.class);
        // Creating the PoolableConnectionFactory installs it as the pool's object factory, so this
        // depends-on makes that happen before the data source borrows connections.
        poolableDSBeanBuilder.addDependsOn(getPoolableConnectionFactoryBeanName());
		poolableDSBeanBuilder.addConstructorArgReference(getPoolBeanName());
        try {
            // When AcquireRetryAttempts is absent only the pool argument is passed, which selects
            // the one-argument constructor and a single attempt.
            poolableDSBeanBuilder.addConstructorArgValue(poolConfig.getAttributeAsLong("AcquireRetryAttempts"));
        } catch (ConfigurationException e) {
            LOG.trace("AcquireRetryAttempts is not defined. Retrying is disabled.");
        }

        return poolableDSBeanBuilder.getBeanDefinition();
    }

    private AbstractBeanDefinition createPollableConnectionFactoryBeanDefinition(Configuration poolConfig) throws ConfigurationException {
        BeanDefinitionBuilder poolableConnectionFactoryBeanBuilder = BeanDefinitionBuilder.rootBeanDefinition(PoolableConnectionFactory.class);
        // Arguments in order: connection factory, pool, statement pool factory, validation query
        // (null when ValidationQuery is missing), default read-only false, default auto-commit
        // true and READ_COMMITTED isolation.
        poolableConnectionFactoryBeanBuilder.addConstructorArgReference(getDSConnectionFactoryBeanName());
        poolableConnectionFactoryBeanBuilder.addConstructorArgReference(getPoolBeanName());
        poolableConnectionFactoryBeanBuilder.addConstructorArgValue(new StackKeyedObjectPoolFactory());
        poolableConnectionFactoryBeanBuilder.addConstructorArgValue(poolConfig.getAttribute("ValidationQuery", null));
        poolableConnectionFactoryBeanBuilder.addConstructorArgValue(false);
        poolableConnectionFactoryBeanBuilder.addConstructorArgValue(true);
        poolableConnectionFactoryBeanBuilder.addConstructorArgValue(Connection.TRANSACTION_READ_COMMITTED);

        return poolableConnectionFactoryBeanBuilder.getBeanDefinition();
    }

    private AbstractBeanDefinition createConnectionFactoryBeanDefinition() {
        BeanDefinitionBuilder dsConnectionFactoryBeanBuilder = BeanDefinitionBuilder.rootBeanDefinition(DataSourceConnectionFactory.class);
        // References the raw source that JDBCDataSourceBeanConfigurer names with the
        // BasicDataSource suffix when a Pool child exists.
        dsConnectionFactoryBeanBuilder.addConstructorArgReference(this.storageId+Constants.SPRING_BEAN_BASIC_DATA_SOURCE_SUFFIX);

        return dsConnectionFactoryBeanBuilder.getBeanDefinition();
    }

	private AbstractBeanDefinition createPoolBeanDefinition(Configuration poolConfig) throws ConfigurationException {
		BeanDefinitionBuilder poolBeanBuilder = BeanDefinitionBuilder.rootBeanDefinition(GenericObjectPool.class);
		// A negative maxActive leaves active connections unbounded, while Size caps only the idle
		// ones.
		poolBeanBuilder.addPropertyValue("maxActive", -1);
		poolBeanBuilder.addPropertyValue("maxIdle", poolConfig.getAttribute("Size"));
		// we are not using maxWait, it is treated as not set so the default is used
		poolBeanBuilder.addPropertyValue("timeBetweenEvictionRunsMillis", getAttrAsMillis(poolConfig, "MonitorInterval", null));
		// Defaults to 30*60*1000 = 1,800,000 ms, that is 30 minutes, when MinEvictableIdleTimeout
		// is missing.
		poolBeanBuilder.addPropertyValue("minEvictableIdleTimeMillis", getAttrAsMillis(poolConfig, "MinEvictableIdleTimeout", 30*60*1000L));
		poolBeanBuilder.addPropertyValue("softMinEvictableIdleTimeMillis", getAttrAsMillis(poolConfig, "IdleTimeout", null));
		// Connections are tested both when returned to the pool and by the evictor while idle.
		poolBeanBuilder.addPropertyValue("testOnReturn", true);
		poolBeanBuilder.addPropertyValue("testWhileIdle", true);

		return poolBeanBuilder.getBeanDefinition();
	}

    /**
     * Reads attr as whole seconds and returns milliseconds, so 60 becomes 60000. When reading
     * fails it yields defaultMillis, or rethrows the exception if no default is given.
     */
    static Object getAttrAsMillis(Configuration poolConfig, String attr, Object defaultMillis) throws ConfigurationException {
        try {
            long seconds = poolConfig.getAttributeAsLong(attr);
            return TimeUnit.MILLISECONDS.convert(seconds, TimeUnit.SECONDS);
        } catch (ConfigurationException e) {
            if(defaultMillis != null) {
                return defaultMillis;
            }
            throw e;
        }
    }

	@Override
	public String getBeanName() {
		// Same name the unpooled source would have, so the entity manager configurer finds either
		// source under one name.
		return this.storageId + Constants.SPRING_BEAN_DATA_SOURCE_SUFFIX;
	}
	
	private String getPoolBeanName() {
		return this.storageId + Constants.SPRING_BEAN_POOL_SUFFIX;
	}
	
	private String getDSConnectionFactoryBeanName() {
		return this.storageId + Constants.SPRING_BEAN_DSCONNECTIONFACTORY_SUFFIX;
	}
	
	private String getPoolableConnectionFactoryBeanName() {
		return this.storageId + Constants.SPRING_BEAN_POOLABLECONNECTIONFACTORY_SUFFIX;
	}
}
