/*
 * Adds entity classes to a JPA persistence unit by scanning the classpath. Spring calls
 * afterPropertiesSet after injection, which creates a default scanner unless setProvider already
 * supplied one. postProcessPersistenceUnitInfo then registers the class name of every candidate
 * found under com.telmerex.storage, so the provider must be set before it runs.
 */
package com.telmerex.storage.util;

import javax.persistence.Entity;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.orm.jpa.persistenceunit.MutablePersistenceUnitInfo;
import org.springframework.orm.jpa.persistenceunit.PersistenceUnitPostProcessor;

public class HibernateJpaPostProcessor implements PersistenceUnitPostProcessor, InitializingBean {
    private static final String ENTITY_PACKAGE = "com.telmerex.storage";
    private ClassPathScanningCandidateComponentProvider provider;

    public void postProcessPersistenceUnitInfo(MutablePersistenceUnitInfo unit) {
        // Each candidate's class name is added as a managed class, which lets entities be picked
        // up without being listed in the persistence XML.
        for (BeanDefinition bean : this.provider.findCandidateComponents(ENTITY_PACKAGE)) {
            unit.addManagedClassName(bean.getBeanClassName());
        }
    }

    public void afterPropertiesSet() {
        if (this.provider == null) {
            // Passing false disables the default component filters, so only the @Entity filter
            // below selects classes; its false argument means only classes directly annotated with
            // @Entity match.
            this.provider = new ClassPathScanningCandidateComponentProvider(false);
            this.provider.addIncludeFilter(new AnnotationTypeFilter(Entity.class, false));
        }
    }

    public void setProvider(ClassPathScanningCandidateComponentProvider provider) {
        this.provider = provider;
    }
}
