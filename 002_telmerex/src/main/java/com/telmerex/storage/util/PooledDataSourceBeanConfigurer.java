/*
 * Builds a pooled JDBC data source out of commons-dbcp and commons-pool classes by registering
 * Spring bean definitions, but only when the storage configuration has a Pool child. The
 * definitions form a chain wired by bean name: a GenericObjectPool tuned from the Pool attributes,
 * a DataSourceConnectionFactory over the raw data source named storageId plus "BasicDataSource", a
 * PoolableConnectionFactory joining that factory to the pool, and a PoolingDataSource drawing from
 * the pool. All names are built from the inherited storageId, and references are only resolved
 * when the bean factory later creates the beans, so the raw data source must be registered by
 * then.
 */
package com.telmerex.storage.util;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;

import org.apache.commons.dbcp.DataSourceConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.commons.pool.impl.StackKeyedObjectPoolFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * @see AbstractSpringBeanConfigurer
 */
public class PooledDataSourceBeanConfigurer extends AbstractSpringBeanConfigurer {
    private Logger log = LoggerFactory.getLogger(PooledDataSourceBeanConfigurer.class);

    public PooledDataSourceBeanConfigurer(ApplicationContext ctx, Configuration configuration) {
        super(ctx, configuration);
    }

    /**
     * @see AbstractSpringBeanConfigurer#configure()
     */
    public void configure() {
        // Only ConfigurationException is caught, and it is logged rather than rethrown, so
        // configure returns normally. It can only arise while reading the Pool element and its
        // attributes, which happens before any definition is registered, so such a failure leaves
        // no partial chain behind.
        try {

            // 1. create pooled datasource only if a Pool element is configured
            if (configuration.hasChild("Pool")) {
                log.debug("Initializing Pooled data source");
                Configuration poolConfig = configuration.getChild("Pool");

                // These casts need a ConfigurableApplicationContext backed by a
                // DefaultListableBeanFactory; any other kind raises ClassCastException, which is
                // not caught here.
                ConfigurableApplicationContext applicationContext = (ConfigurableApplicationContext) ctx;
                DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) applicationContext
                        .getBeanFactory();

                // 2. pool bean
                beanFactory.registerBeanDefinition(getPoolBeanName(), createPoolBeanDefinition(poolConfig));
                // 3. connection factory
                beanFactory.registerBeanDefinition(getDSConnectionFactoryBeanName(),
                        createConnectionFactoryBeanDefinition());
                // 4. poolable connection factory
                beanFactory.registerBeanDefinition(getPoolableConnectionFactoryBeanName(),
                        createPollableConnectionFactoryBeanDefinition());
                // 5. datasource
                beanFactory.registerBeanDefinition(getBeanName(), createPoolableDSBeanDefinition());
            }

        }
        catch (ConfigurationException e) {
            log.error("Pooling configuration corrupted or incorrect", e);
        }

    }

    /**
     * In commons-dbcp the PoolableConnectionFactory constructor installs itself as the pool's
     * object factory, so depends-on forces that bean to be created before this data source can
     * take connections from the pool.
     */
    private AbstractBeanDefinition createPoolableDSBeanDefinition() {
        BeanDefinitionBuilder poolableDSBeanBuilder = BeanDefinitionBuilder.rootBeanDefinition(PoolingDataSource.class);
        poolableDSBeanBuilder.addDependsOn(getPoolableConnectionFactoryBeanName());
        poolableDSBeanBuilder.addConstructorArgReference(getPoolBeanName());
        return poolableDSBeanBuilder.getBeanDefinition();
    }

    /**
     * Constructor arguments are matched by position: connection factory, pool, statement pool
     * factory, validation query, read-only default, auto-commit default, isolation default. The
     * first two are references to the beans registered alongside, and the rest are fixed values.
     */
    private AbstractBeanDefinition createPollableConnectionFactoryBeanDefinition() {
        BeanDefinitionBuilder poolableConnectionFactoryBeanBuilder = BeanDefinitionBuilder.rootBeanDefinition(PoolableConnectionFactory.class);
        poolableConnectionFactoryBeanBuilder.addConstructorArgReference(getDSConnectionFactoryBeanName()); // connectionFactory
        poolableConnectionFactoryBeanBuilder.addConstructorArgReference(getPoolBeanName()); // pool
        poolableConnectionFactoryBeanBuilder.addConstructorArgValue(new StackKeyedObjectPoolFactory()); // stmtPoolFactory
        // With a null validation query, the testOnReturn and testWhileIdle checks set on the pool
        // run no SQL against the connection.
        poolableConnectionFactoryBeanBuilder.addConstructorArgValue(null); // validationQuery
        poolableConnectionFactoryBeanBuilder.addConstructorArgValue(false); // defaultReadOnly
        poolableConnectionFactoryBeanBuilder.addConstructorArgValue(true); // defaultAutoCommit
        poolableConnectionFactoryBeanBuilder.addConstructorArgValue(2); // defaultTransactionIsolation (read committed)
        return poolableConnectionFactoryBeanBuilder.getBeanDefinition();
    }

    private AbstractBeanDefinition createConnectionFactoryBeanDefinition() {
        BeanDefinitionBuilder dsConnectionFactoryBeanBuilder = BeanDefinitionBuilder.rootBeanDefinition(DataSourceConnectionFactory.class);
        // This name must match what JDBCDataSourceBeanConfigurer.getBeanName returns when a Pool
        // child is present, so both configurers need the same storageId, or the reference fails
        // when the bean is created.
        dsConnectionFactoryBeanBuilder.addConstructorArgReference(storageId + "BasicDataSource"); // datasource created
                                                                                                  // in
                                                                                                  // jdbcdatasource
                                                                                                  // configurator

        return dsConnectionFactoryBeanBuilder.getBeanDefinition();
    }

    /**
     * Times in the configuration are in seconds and are scaled here, e.g. MonitorInterval "30"
     * becomes 30000 ms between evictor runs and IdleTimeout "300" becomes 300000 ms. A non-numeric
     * value throws NumberFormatException, which the catch in configure does not handle.
     */
    private AbstractBeanDefinition createPoolBeanDefinition(Configuration poolConfig) throws ConfigurationException {
        // 1. create org.apache.commons.pool.impl.GenericObjectPool bean
        BeanDefinitionBuilder poolBeanBuilder = BeanDefinitionBuilder.rootBeanDefinition(GenericObjectPool.class);
        // 1.1 add properties
        poolBeanBuilder.addPropertyValue("maxActive", -1); // zero or less means no limit of active object
        // Size is passed on as a string; Spring converts it to the int that maxIdle takes only
        // when the pool bean is created, so a bad Size fails then, not here.
        poolBeanBuilder.addPropertyValue("maxIdle", poolConfig.getAttribute("Size")); // this is the Pool Size
                                                                                      // parameter.

        poolBeanBuilder.addPropertyValue("timeBetweenEvictionRunsMillis",
                Long.parseLong(poolConfig.getAttribute("MonitorInterval")) * 1000L); // number of milliseconds for idle
                                                                                     // object evictor thread. when
                                                                                     // non-positive, no idle object
                                                                                     // evicted thread will be run.

        poolBeanBuilder.addPropertyValue("minEvictableIdleTimeMillis", -1); // not used as softMinEvictableIdleTimeMillis
                                                                            // is used instead.
        poolBeanBuilder.addPropertyValue("softMinEvictableIdleTimeMillis",
                Long.parseLong(poolConfig.getAttribute("IdleTimeout")) * 1000L); // minimum amount of time an object may
                                                                                 // sit idle in the pool before it is
                                                                                 // eligible for eviction by the idle
                                                                                 // object evictor .
        poolBeanBuilder.addPropertyValue("testOnReturn", true); // when Connection is returned to the pool, validate it.
        poolBeanBuilder.addPropertyValue("testWhileIdle", true); // test objects for its validity by evictor thread before
                                                                 // it is being used again.
        // 1.2 done building bean definition
        return poolBeanBuilder.getBeanDefinition();
    }

    /**
     * This is the same name JDBCDataSourceBeanConfigurer uses for its unpooled bean, so consumers
     * look up storageId plus "DataSource" whether or not pooling is on; with pooling, the raw
     * source moves to the "BasicDataSource" name, which avoids a clash.
     */
    @Override
    public String getBeanName() {
        return storageId + "DataSource";
    }

    /**
     * The suffixes on storageId keep each storage's beans apart in the shared bean factory, e.g.
     * storageId "main" gives "mainPool".
     */
    private String getPoolBeanName() {
        return storageId + "Pool";
    }

    private String getDSConnectionFactoryBeanName() {
        return storageId + "DSConnectionFactory";
    }

    private String getPoolableConnectionFactoryBeanName() {
        return storageId + "PoolableConnectionFactory";
    }

}
