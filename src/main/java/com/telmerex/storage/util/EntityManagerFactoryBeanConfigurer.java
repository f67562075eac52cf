/*
 * Registers a JPA entity manager factory bean for one storage in a running Spring context. It
 * reads the storage's data source bean, works out a database type from the configured driver or
 * dialect attribute, and looks that type up in a dialect mapping file to choose the Hibernate
 * platform. It then registers a shared persistence unit post-processor once and a factory bean
 * named after the storage id. The data source bean must already be in the context before configure
 * runs.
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

public class EntityManagerFactoryBeanConfigurer extends AbstractSpringBeanConfigurer {

    private static final Logger LOG = LoggerFactory.getLogger(EntityManagerFactoryBeanConfigurer.class);
    /**
     * Loaded once in the constructor and reused by every configure call; its children are the Type
     * to HibernateDialect mappings.
     */
    private final Configuration hibernateDialectsConfig;

    public EntityManagerFactoryBeanConfigurer(ApplicationContext ctx, Configuration configuration) {
        super(ctx, configuration);
        String hibernateDialects = "com/telmerex/storage/util/hibernate-dialects.xml";
        hibernateDialectsConfig = loadHibernateDialectsConfiguration(hibernateDialects);
    }

    /**
     * Generates Entity Manager Bean
     */
    @Override
    public void configure() {
        // DDL generation stays off unless a caller uses the boolean overload.
        configure(false);
    }

    public void configure(boolean generateDDL) {
        try {
            LOG.debug("Registering EntityManagerFactory to Spring Context");

            // Expects a bean named storage id plus DataSource, for example defaultDataSource,
            // registered beforehand; Spring's getBean throws if it is missing.
            DataSource ds = (DataSource) ctx.getBean(this.storageId + Constants.SPRING_BEAN_DATA_SOURCE_SUFFIX);

            String dbType;
            // With a Url attribute the type is derived from the Driver attribute; without one the
            // dialect attribute is read, defaulting to an empty string.
            if (configuration.hasAttribute(Constants.URL)) {
                dbType = resolveDBType(configuration.getAttribute(Constants.DRIVER));
            } else {
                dbType = configuration.getAttribute(Constants.DIALECT,"");
            }

            String hibernateDialect = "";
            // The first mapping whose Type equals dbType wins; when none matches, hibernateDialect
            // stays empty and no database platform is set on the adapter.
            for (Configuration mapping : hibernateDialectsConfig.getChildren()) {
                if (mapping.getChild(Constants.HIBERNATE_DIALECT_TYPE_ELEMENT).getContent().equals(dbType)) {
                    hibernateDialect = mapping.getChild(Constants.HIBERNATE_DIALECT_DIALECT_ELEMENT).getContent();
                    break;
                }
            }
            // Registering bean definitions at runtime needs these casts, so the context must be
            // configurable and backed by a DefaultListableBeanFactory.
            ConfigurableApplicationContext applicationContext = (ConfigurableApplicationContext) this.ctx;
            DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) applicationContext.getBeanFactory();


            // creates a HibernateJPAVendorAdapter object
            HibernateJpaVendorAdapter jpaVendorAdapter = createHibernateJPAVendorAdapter(hibernateDialect, generateDDL);

            // The post-processor name carries no storage prefix, so one bean is shared by all
            // storages, and this guard keeps later storages from registering it again.
            if (!ctx.containsBean(getPersistenceUnitPostProcessorName())) {
                AbstractBeanDefinition persistenceUnitPostProcessor = createPersistenceUnitPostProcessor();
                beanFactory.registerBeanDefinition(getPersistenceUnitPostProcessorName(), persistenceUnitPostProcessor);
            }
            AbstractBeanDefinition entityManagerFactoryBeanDefinition = createEntityManagerFactoryBeanDefinition(ds, jpaVendorAdapter);
            // Registered under storage id plus EntityManagerFactory, the same name
            // BeanNameResolver produces.
            beanFactory.registerBeanDefinition(getBeanName(), entityManagerFactoryBeanDefinition);
        } catch (ConfigurationException e) {
            // Configuration errors are rethrown unchecked, so configure() can override the
            // parent's checked signature without declaring it.
            LOG.error("Storage or Hibernate configuration is corrupted.", e);
            throw new IllegalStateException("Storage or Hibernate configuration is corrupted.", e);
        }
    }

    private HibernateJpaVendorAdapter createHibernateJPAVendorAdapter(String hibernateDialect, boolean generateDDL) {
        // creates a HibernateJPAVendorAdapter object
        HibernateJpaVendorAdapter jpaVendor = new ExtendedHibernateVendorAdaptor();
        // An empty dialect leaves the platform unset instead of passing an empty string to
        // Hibernate.
        if (StringUtils.isNotEmpty(hibernateDialect)) {
            jpaVendor.setDatabasePlatform(hibernateDialect);
        }
        jpaVendor.setGenerateDdl(generateDDL);
        jpaVendor.setShowSql(false);
        return jpaVendor;
    }

    /**
     * Adds one fixed Hibernate property on top of the adapter's usual JPA properties.
     */
    private static class ExtendedHibernateVendorAdaptor extends HibernateJpaVendorAdapter {

        @Override
        public Map<String, Object> getJpaPropertyMap() {
            // Copies the parent's map into a new HashMap so the added entry does not touch the map
            // the parent returned.
            Map<String, Object> props = new HashMap<String, Object>(super.getJpaPropertyMap());
            props.put("hibernate.jdbc.use_scrollable_resultset", "false");

            return props;
        }
    }

    private AbstractBeanDefinition createPersistenceUnitPostProcessor() {
        BeanDefinitionBuilder postProcessorBuilder = BeanDefinitionBuilder.rootBeanDefinition(HibernateJpaPostProcessor.class);
        return postProcessorBuilder.getBeanDefinition();
    }

    private AbstractBeanDefinition createEntityManagerFactoryBeanDefinition(DataSource ds, HibernateJpaVendorAdapter jpaVendor) {
        // creates LocalContainerEntityManagerFactoryBean object
        BeanDefinitionBuilder entityFactoryManagerBeanBuilder = BeanDefinitionBuilder.rootBeanDefinition(LocalContainerEntityManagerFactoryBean.class);

        // The persistence unit comes from a fixed classpath file and unit name, so every storage
        // uses the same entity definitions over its own data source.
        entityFactoryManagerBeanBuilder.addPropertyValue("persistenceXmlLocation", "classpath:META-INF/storage_layer_persistence.xml");
        entityFactoryManagerBeanBuilder.addPropertyValue("persistenceUnitName", "persistenceUnit");
        entityFactoryManagerBeanBuilder.addPropertyValue("dataSource", ds);
        // Wired by bean name rather than by value, so the shared post-processor registered just
        // above must exist when the factory is created.
        entityFactoryManagerBeanBuilder.addPropertyReference("persistenceUnitPostProcessors", getPersistenceUnitPostProcessorName());

        entityFactoryManagerBeanBuilder.addPropertyValue("jpaVendorAdapter", jpaVendor);

        return entityFactoryManagerBeanBuilder.getBeanDefinition();
    }

    private String resolveDBType(String driverName) {

        // Checks run in order, microsoft, then Oracle, then hsqldb, and the first match wins; for
        // example, a driver class name containing Oracle returns ORACLESQL, and one matching none
        // returns an empty string.
        if (driverName.contains(Constants.HIBERNATE_DIALECT_DRIVER_TYPE_MICROSOFT)) {
            return Constants.HIBERNATE_DIALECT_DRIVER_TYPE_MICROSOFT_VALUE;
        } else if (driverName.contains(Constants.HIBERNATE_DIALECT_DRIVER_TYPE_ORACLE)) {
            return Constants.HIBERNATE_DIALECT_DRIVER_TYPE_ORACLE_VALUE;
        } else if (driverName.contains(Constants.HIBERNATE_DIALECT_DRIVER_HSQLDB)) {
            return Constants.HIBERNATE_DIALECT_DRIVER_HSQLDB_VALUE;
        } else {
            return "";
        }

    }

    @Override
    public String getBeanName() {
        return this.storageId + Constants.SPRING_BEAN_ENTITYMANGER_SUFFIX;
    }

    private String getPersistenceUnitPostProcessorName() {
        return Constants.SPRING_BEAN_PERSISTENCE_UNIT_POST_PROCESSOR_SUFFIX;
    }

    private Configuration loadHibernateDialectsConfiguration(String configurationFileName) {
        XMLConfigurationReader configurationReader = new XMLConfigurationReader();
        try {
            LOG.debug("Attempt loading hibernate configuration file.");
            return configurationReader.readConfiguration(configurationFileName);
        } catch (ConfigurationException e) {
            LOG.error("There was no hibernate configuration present or it is corrupted.", e.getMessage());
        }
        // On a read failure an empty-named configuration is returned instead, so the constructor
        // still completes.
        return new Configuration(configurationFileName);
    }

}
