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

/**
 * @see AbstractSpringBeanConfigurer
 */
public class JDBCDataSourceBeanConfigurer extends AbstractSpringBeanConfigurer {
    private Logger log = LoggerFactory.getLogger(JDBCDataSourceBeanConfigurer.class);

    public JDBCDataSourceBeanConfigurer(ApplicationContext ctx, Configuration configuration) {
        super(ctx, configuration);
    }

    /**
     * @see AbstractSpringBeanConfigurer#configure()
     */
    public void configure() throws ConfigurationException {
        // The casts require a ConfigurableApplicationContext whose bean factory is a
        // DefaultListableBeanFactory. Any other kind throws ClassCastException here.
        ConfigurableApplicationContext applicationContext = (ConfigurableApplicationContext) ctx;
        DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) applicationContext.getBeanFactory();

        // An Url attribute on the storage element alone selects the older flat model, built from
        // the Driver, Url, Username and Password attributes. Otherwise a DataSource child element
        // is read.
        if (configuration.hasAttribute("Url")) { // checking whether it uses old compat model by looking for Url
                                                 // attribute
            // if uses old model reuse the old method.
            registerCompatJDBCDataSource(beanFactory);
        }
        else {
            // load new model
            registerJDBCDataSource(beanFactory);
        }
    }

    /**
     * Method to register datasource bean from jdbcdatasource configuration element
     *
     * @param beanFactory
     * @throws ConfigurationException if dsConfiguration can't be loaded from storeconfig or jdbc driver class can't be
     *             found
     */
    private void registerJDBCDataSource(DefaultListableBeanFactory beanFactory) throws ConfigurationException {

        try {
            log.debug("Registering JDBC data source");

            Configuration dsConfiguration = configuration.getChild("DataSource");

            List<Configuration> properties = dsConfiguration.getChildrenByName("Property");

            String dataSourceClassName = dsConfiguration.getAttribute("Class");

            // Class, Name and Value are read as strings. Names must match setter properties of
            // that class, and Spring converts each value to the setter's type when the bean is
            // created.
            beanFactory.registerBeanDefinition(getBeanName(), createJDBCDSBeanDefinition(properties,
                    dataSourceClassName));

        }
        catch (ClassNotFoundException e) {
            // Only a missing class is converted here. A ConfigurationException from the
            // configuration lookups passes through unchanged.
            throw new ConfigurationException("JDBC Driver/Datasource class could not be found", e);
        }

    }

    /**
     * Helper method to create bean definition for a datasource of the given class, with the configured properties.
     *
     * @param properties, Datasource properties configured in storeconfig
     * @param dataSourceClassName, name of datasource class.
     * @return beandefinition for datasource
     * @throws ClassNotFoundException if datasource class could not be loaded
     * @throws ConfigurationException
     */
    private AbstractBeanDefinition createJDBCDSBeanDefinition(List<Configuration> properties,
            String dataSourceClassName) throws ClassNotFoundException, ConfigurationException {
        // Loading the class now makes an unknown class name fail during configuration rather than
        // when the bean is created.
        BeanDefinitionBuilder JDBCDSBeanBuilder = BeanDefinitionBuilder.rootBeanDefinition(Class.forName(dataSourceClassName));

        // adding datasource property based on name and value.
        for (Configuration property : properties) {
            Object propName = property.getAttribute("Name");
            Object propValue = property.getAttribute("Value");
            JDBCDSBeanBuilder.addPropertyValue(propName.toString(), propValue.toString());
        }
        return JDBCDSBeanBuilder.getBeanDefinition();
    }

    /**
     * Method to register datasource bean from Compat JDBCDataSource provider. This method provides backward
     * compatibility.
     *
     * @param beanFactory
     * @throws ConfigurationException
     */
    private void registerCompatJDBCDataSource(DefaultListableBeanFactory beanFactory) throws ConfigurationException {

        try {
            log.debug("Registering compat JDBC data source");
            // Driver holds the JDBC driver class name, not a DataSource class.
            // DriverManagerDataSource loads it through driverClassName.
            String dataSourceClassName = configuration.getAttribute("Driver");

            // register Datasource bean
            beanFactory.registerBeanDefinition(getBeanName(), createCompatJDBCDSBeanDefinition(dataSourceClassName));

        }
        catch (ConfigurationException e) {
            // The exception is rewrapped with a datasource-specific message, and the original
            // stays as the cause.
            throw new ConfigurationException("Unable to load configuration settings for datasource", e);

        }
    }

    /**
     * Helper method to create bean definition for datasource(org.springframework.jdbc.datasource.
     * DriverManagerDataSource)
     *
     * @param dataSourceClassName
     * @return beandefinition for datasource
     * @throws ConfigurationException
     */
    private AbstractBeanDefinition createCompatJDBCDSBeanDefinition(String dataSourceClassName)
            throws ConfigurationException {

        // datasource definition
        BeanDefinitionBuilder jdbcDSBeanBuilder = BeanDefinitionBuilder.rootBeanDefinition(DriverManagerDataSource.class);

        jdbcDSBeanBuilder.addPropertyValue("url", configuration.getAttribute("Url"));
        jdbcDSBeanBuilder.addPropertyValue("username", configuration.getAttribute("Username"));
        jdbcDSBeanBuilder.addPropertyValue("password", configuration.getAttribute("Password"));
        jdbcDSBeanBuilder.addPropertyValue("driverClassName", dataSourceClassName);

        return jdbcDSBeanBuilder.getBeanDefinition();

    }

    @Override
    public String getBeanName() {

        // With a Pool child this bean is only the raw connection source.
        // PooledDataSourceBeanConfigurer references storageId + "BasicDataSource" and registers
        // the pooled bean as storageId + "DataSource". For storageId "orders" that gives
        // "ordersBasicDataSource" and "ordersDataSource". Both classes must keep these suffixes in
        // step.
        if (configuration.hasChild("Pool")) {
            return storageId + "BasicDataSource";
        }
        else {
            return storageId + "DataSource";
        }

    }

}
