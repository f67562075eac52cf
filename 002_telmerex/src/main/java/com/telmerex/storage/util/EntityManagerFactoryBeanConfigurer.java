/*
 * Registers a JPA entity manager factory bean for one storage in a Spring context at runtime. The
 * constructor loads a table of database types and Hibernate dialects from the classpath. configure
 * then fetches the storage's data source bean and derives the database type from the driver name
 * or the dialect attribute. It picks the matching dialect, registers a shared post-processor bean
 * once, and registers a LocalContainerEntityManagerFactoryBean definition named after the storage
 * id. The data source bean must already be in the context, and the context must be a
 * ConfigurableApplicationContext whose bean factory is a DefaultListableBeanFactory.
 */
package com.telmerex.storage.util;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.XMLConfigurationReader;
import com.telmerex.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.HibernateJpaVendorAdapter;

public class EntityManagerFactoryBeanConfigurer extends AbstractSpringBeanConfigurer
{
    private final Logger log = LoggerFactory.getLogger(EntityManagerFactoryBeanConfigurer.class);
    /**
     * Loaded once per instance; each child holds a Type element and a HibernateDialect element.
     */
    private final Configuration hibernateDialectsConfig;

    public EntityManagerFactoryBeanConfigurer(ApplicationContext ctx, Configuration configuration)
    {
        super(ctx, configuration);
        // If the file cannot be read, the loader returns an empty configuration. No dialect is
        // then matched, and the vendor adapter gets no explicit database platform.
        hibernateDialectsConfig = loadHibernateDialectsConfiguration("com/telmerex/storage/util/hibernate-dialects.xml");

    }

    @Override
    public void configure()
    {
        // Entry point required by the base class; it never asks Hibernate to generate DDL.
        configure(false);
    }

    public void configure(boolean generateDDL)
    {
        try
        {
            log.debug("Registering EntityManagerFactory to Spring Context");
            // getBean throws if no bean exists under storage id plus DataSource, so the data
            // source must be registered before this runs.
            DataSource ds = (DataSource) ctx.getBean(storageId + Constants.SPRING_BEAN_DATA_SOURCE_SUFFIX);

            String dbType = "";
            if (configuration.hasAttribute(Constants.URL))
            {
                // For example, a driver name containing Oracle resolves to ORACLESQL, which is
                // then looked up in the dialect table.
                dbType = resolveDBType(configuration.getAttribute(Constants.DRIVER));
            }
            else
            {
                // Without a Url the database type comes from the dialect attribute
                dbType = configuration.getAttribute(Constants.DIALECT, "");
            }
            String hibernateDialect = "";
            // The first mapping whose Type equals the resolved type wins; with no match the
            // dialect stays empty.
            for (Configuration mapping : hibernateDialectsConfig.getChildren())
            {
                if (mapping.getChild(Constants.HIBERNATE_DIALECT_TYPE_ELEMENT).getContent().equals(dbType))
                {
                    hibernateDialect = mapping.getChild(Constants.HIBERNATE_DIALECT_DIALECT_ELEMENT).getContent();
                    break;
                }
            }

            // Perform registration to context thru BeanDefinitionRegistry / BeanFactory
            ConfigurableApplicationContext applicationContext = (ConfigurableApplicationContext) ctx;

            DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) applicationContext.getBeanFactory();

            HibernateJpaVendorAdapter jpaVendorAdapter = createHibernateJPAVendorAdapter(hibernateDialect, generateDDL);

            // The post-processor name carries no storage id, so only the first storage configured
            // registers it and later ones reference the same bean.
            if (!ctx.containsBean(getPersistenceUnitPostProcessorName()))
            {
                AbstractBeanDefinition persistenceUnitPostProcessor = createPersistenceUnitPostProcessor();
                beanFactory.registerBeanDefinition(getPersistenceUnitPostProcessorName(), persistenceUnitPostProcessor);
            }

            // This only adds a bean definition; Spring creates the factory itself when the bean is
            // instantiated.
            AbstractBeanDefinition entityManagerFactoryBeanDefinition = createEntityManagerFactoryBeanDefinition(ds, jpaVendorAdapter);
            beanFactory.registerBeanDefinition(getBeanName(), entityManagerFactoryBeanDefinition);
        } catch (ConfigurationException e)
        {
            // The error is only logged, so a configuration failure leaves no entity manager
            // factory registered and configure returns normally.
            log.error("Storage or Hibernate configuration is corrupted.");
        }
    }

    private HibernateJpaVendorAdapter createHibernateJPAVendorAdapter(String hibernateDialect, boolean generateDDL)
    {
        HibernateJpaVendorAdapter jpaVendor = new ExtendedHibernateVendorAdaptor();
        // An empty dialect leaves the database platform unset instead of setting an empty name.
        if (StringUtils.isNotEmpty(hibernateDialect))
        {
            jpaVendor.setDatabasePlatform(hibernateDialect);
        }
        jpaVendor.setGenerateDdl(generateDDL);
        jpaVendor.setShowSql(false);

        return jpaVendor;
    }


    /**
     * Adds hibernate.jdbc.use_scrollable_resultset=false to the JPA properties. The base map is
     * copied into a new HashMap first, so the put does not alter the map the base class returned.
     */
    private class ExtendedHibernateVendorAdaptor extends HibernateJpaVendorAdapter
    {
        @Override
        public Map<String, Object> getJpaPropertyMap()
        {
            Map<String, Object> props = new HashMap<>(super.getJpaPropertyMap());

            props.put("hibernate.jdbc.use_scrollable_resultset", "false");
            return props;
        }
    }

    private AbstractBeanDefinition createPersistenceUnitPostProcessor()
    {
        BeanDefinitionBuilder postProcessorBuilder = BeanDefinitionBuilder.rootBeanDefinition(HibernateJpaPostProcessor.class);
        return postProcessorBuilder.getBeanDefinition();
    }

    private AbstractBeanDefinition createEntityManagerFactoryBeanDefinition(DataSource ds, HibernateJpaVendorAdapter jpaVendor)
    {
        BeanDefinitionBuilder entityFactoryManagerBeanBuilder = BeanDefinitionBuilder.rootBeanDefinition(LocalContainerEntityManagerFactoryBean.class);
        // Spring builds the unit named persistenceUnit from this classpath file. The data source
        // is passed as an object, not as a bean reference.
        entityFactoryManagerBeanBuilder.addPropertyValue("persistenceXmlLocation", "classpath:META-INF/storage_layer_persistence.xml");
        entityFactoryManagerBeanBuilder.addPropertyValue("persistenceUnitName", "persistenceUnit");
        entityFactoryManagerBeanBuilder.addPropertyValue("dataSource", ds);

        // Spring resolves this reference by name when it creates the factory, so the
        // post-processor definition has to be registered by then.
        entityFactoryManagerBeanBuilder.addPropertyReference("persistenceUnitPostProcessors", getPersistenceUnitPostProcessorName());

        entityFactoryManagerBeanBuilder.addPropertyValue("jpaVendorAdapter", jpaVendor);
        return entityFactoryManagerBeanBuilder.getBeanDefinition();
    }

    /**
     * Checks the driver name in a fixed order and returns the first hit. Matching is
     * case-sensitive, and a name with no match gives an empty type.
     */
    private String resolveDBType(String driverName)
    {
        if (driverName.contains(Constants.HIBERNATE_DIALECT_DRIVER_TYPE_MICROSOFT))
        {
            return Constants.HIBERNATE_DIALECT_DRIVER_TYPE_MICROSOFT_VALUE;
        }
        if (driverName.contains(Constants.HIBERNATE_DIALECT_DRIVER_TYPE_DB2))
        {
            return Constants.HIBERNATE_DIALECT_DRIVER_TYPE_DB2_VALUE;
        }
        if (driverName.contains(Constants.HIBERNATE_DIALECT_DRIVER_TYPE_ORACLE))
        {
            return Constants.HIBERNATE_DIALECT_DRIVER_TYPE_ORACLE_VALUE;
        }
        if (driverName.contains(Constants.HIBERNATE_DIALECT_DRIVER_HSQLDB))
        {
            return Constants.HIBERNATE_DIALECT_DRIVER_HSQLDB_VALUE;
        }

        return "";
    }

    @Override
    public String getBeanName()
    {
        // For example, storage id Main gives MainEntityManagerFactory.
        return storageId + Constants.SPRING_BEAN_ENTITYMANGER_SUFFIX;
    }

    private String getPersistenceUnitPostProcessorName()
    {
        return Constants.SPRING_BEAN_PERSISTENCE_UNIT_POST_PROCESSOR_SUFFIX;
    }

    private Configuration loadHibernateDialectsConfiguration(String configurationFileName)
    {
        XMLConfigurationReader configurationReader = new XMLConfigurationReader();
        try
        {
            log.debug("Attempt loading hibernate configuration file.");
            return configurationReader.readConfiguration(configurationFileName);
        } catch (ConfigurationException e)
        {
            log.error("There was no hibernate configuration present or it is corrupted.", e.getMessage());
            // Returns an empty configuration named after the file, so configure still has a
            // non-null object whose children it can iterate.
            return new Configuration(configurationFileName);
        }
    }

}
