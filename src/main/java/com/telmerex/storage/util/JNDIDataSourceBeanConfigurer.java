/*
 * Exposes a data source found in JNDI as a Spring bean. configure reads the JNDIName attribute and
 * registers a JndiObjectFactoryBean definition under storageId plus "DataSource", the same name
 * the other data source configurers use. A missing attribute raises ConfigurationException, which
 * is logged and not rethrown, so no bean is registered and configure still returns normally.
 */
package com.telmerex.storage.util;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jndi.JndiObjectFactoryBean;

/**
 * @see AbstractSpringBeanConfigurer
 */
public class JNDIDataSourceBeanConfigurer extends AbstractSpringBeanConfigurer {
    private Logger log = LoggerFactory.getLogger(JNDIDataSourceBeanConfigurer.class);

    public JNDIDataSourceBeanConfigurer(ApplicationContext ctx, Configuration configuration) {
        super(ctx, configuration);
    }

    /**
     * @see AbstractSpringBeanConfigurer#configure()
     */
    public void configure() {
        try {
            log.debug("Initializing JPA Storage persistence factory for JNDI data source");

            String jndiName = configuration.getAttribute("JNDIName");

            ConfigurableApplicationContext applicationContext = (ConfigurableApplicationContext) ctx;
            DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) applicationContext.getBeanFactory();

            beanFactory.registerBeanDefinition(getBeanName(), createJNDIDSBeanDefinition(jndiName));

        }
        catch (ConfigurationException e) {
            log.error("Unable to load datasource from storage configuration", e);
        }

    }

    /**
     * Only the name is stored here; as a Spring FactoryBean, JndiObjectFactoryBean does the lookup
     * when the bean factory creates it, and the bean then resolves to the object it found, so a
     * wrong name only shows up at that point.
     */
    private AbstractBeanDefinition createJNDIDSBeanDefinition(String jndiName) {
        BeanDefinitionBuilder jndiDSBeanBuilder = BeanDefinitionBuilder.rootBeanDefinition(JndiObjectFactoryBean.class);
        jndiDSBeanBuilder.addPropertyValue("jndiName", jndiName);

        return jndiDSBeanBuilder.getBeanDefinition();
    }

    @Override
    public String getBeanName() {
        return storageId + "DataSource";
    }
}
