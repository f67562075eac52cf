/*
 * Registers the Spring bean definition for a storage's raw JDBC data source, choosing between two
 * configuration shapes. If the storage has a Url attribute, a DriverManagerDataSource is built
 * from the Url, Username, Password and Driver attributes. Otherwise the class named by the
 * DataSource child's Class attribute is instantiated, and each Property child sets one bean
 * property. The bean name depends on whether a Pool child exists, so the pooled configurer can
 * wrap this source under the plain data source name.
 */
package com.telmerex.storage.util;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

public class JDBCDataSourceBeanConfigurer extends AbstractSpringBeanConfigurer {
    private static final Logger LOG = LoggerFactory.getLogger(JDBCDataSourceBeanConfigurer.class);

    public JDBCDataSourceBeanConfigurer(ApplicationContext ctx, Configuration config) {
        super(ctx, config);
    }
	
	@Override
	public void configure() throws ConfigurationException {
        ConfigurableApplicationContext applicationContext = (ConfigurableApplicationContext) ctx;
        DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) applicationContext.getBeanFactory();
        // The Url attribute marks the flat configuration shape and decides the whole branch, so a
        // DataSource child is ignored whenever Url is present.
        if (configuration.hasAttribute(Constants.URL)) {
            registerCompatJDBCDataSource(beanFactory);
        } else {
            registerJDBCDataSource(beanFactory);
        }
	}

    private void registerJDBCDataSource(DefaultListableBeanFactory beanFactory) throws ConfigurationException {
        try {
            LOG.debug("Registering JDBC data source");
            Configuration dsConfiguration = configuration.getChild(Constants.DATASOURCE);
            List<Configuration> properties = dsConfiguration.getChildrenByName(Constants.DATASOURCE_PROPERTY_CONFIG_NAME);
            String dataSourceClassName = dsConfiguration.getAttribute(Constants.DATASOURCE_CLASS_CONFIG_NAME);
            // getBeanName is evaluated here, so a Pool child changes the name this definition is
            // registered under.
            beanFactory.registerBeanDefinition(getBeanName(), createJDBCDSBeanDefinition(properties, dataSourceClassName));
        } catch (ClassNotFoundException e) {
            LOG.error("Database driver could not be loaded", e);
            throw new ConfigurationException("JDBC Driver/Datasource class could not be found", e);
        }
    }

    private AbstractBeanDefinition createJDBCDSBeanDefinition(List<Configuration> properties, String dataSourceClassName) throws ClassNotFoundException, ConfigurationException {
        // Class.forName loads the data source class now, so a wrong Class attribute fails at
        // registration rather than at first use, as a ClassNotFoundException that the caller
        // wraps.
        BeanDefinitionBuilder JDBCDSBeanBuilder = BeanDefinitionBuilder.rootBeanDefinition(Class.forName(dataSourceClassName));

        for (Configuration property : properties) {
            Object propName = property.getAttribute(Constants.DATASOURCE_PROPERTY_NAME);
            Object propValue = property.getAttribute(Constants.DATASOURCE_PROPERTY_VALUE);

            // Values are passed as strings, and Spring converts them to each setter's type when
            // the bean is created; a Property with Name "url" sets the url property.
            JDBCDSBeanBuilder.addPropertyValue(propName.toString(), propValue.toString());
        }

        return JDBCDSBeanBuilder.getBeanDefinition();
    }

    private void registerCompatJDBCDataSource(DefaultListableBeanFactory beanFactory) throws ConfigurationException {
        try {
            LOG.debug("Registering compat JDBC data source");
            String dataSourceClassName = configuration.getAttribute(Constants.DRIVER);
            beanFactory.registerBeanDefinition(getBeanName(), createCompatJDBCDSBeanDefinition(dataSourceClassName));
        } catch (ConfigurationException e) {
            LOG.error("Unable to load datasource from storage configuration", e);
            throw new ConfigurationException("Unable to load configuration settings for datasource", e);
        }
    }

    private AbstractBeanDefinition createCompatJDBCDSBeanDefinition(String dataSourceClassName)
            throws ConfigurationException {
        BeanDefinitionBuilder jdbcDSBeanBuilder = BeanDefinitionBuilder.rootBeanDefinition(DriverManagerDataSource.class);
        jdbcDSBeanBuilder.addPropertyValue("url", configuration.getAttribute(Constants.URL));
        jdbcDSBeanBuilder.addPropertyValue("username", configuration.getAttribute(Constants.USERNAME));
        jdbcDSBeanBuilder.addPropertyValue("password", configuration.getAttribute(Constants.PASSWORD));
        jdbcDSBeanBuilder.addPropertyValue("driverClassName", dataSourceClassName);

        return jdbcDSBeanBuilder.getBeanDefinition();
    }
	
	@Override
	public String getBeanName() {
        // With a Pool child the name gets the BasicDataSource suffix, leaving the DataSource
        // suffix free for the pooled wrapper. Storage id "db1" gives "db1BasicDataSource" when
        // pooled and "db1DataSource" otherwise.
        if(configuration.hasChild(Constants.POOL)) {
            return this.storageId + Constants.SPRING_BEAN_BASIC_DATA_SOURCE_SUFFIX;
        }
        return this.storageId + Constants.SPRING_BEAN_DATA_SOURCE_SUFFIX;
	}


}
