package com.telmerex.storage.persistence;

import com.telmerex.cd.core.kernel.KernelFactory;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.configuration.StorageFactoryConfigurationLoader;
import com.telmerex.storage.util.EntityManagerFactoryBeanConfigurer;
import com.telmerex.storage.util.JDBCDataSourceBeanConfigurer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Test support: starts the database storage "defaultdb" of the test configuration (an in-memory HSQLDB) as the
 * storage layer does when it is licensed, with its tables made by Hibernate.
 */
@Component
public class DatabaseStorage {

    @Autowired
    private ApplicationContext applicationContext;

    public static void start() throws Exception {
        // The static method reaches the Spring-injected context through the kernel's own instance
        // of this component.
        ApplicationContext ctx = KernelFactory.getInstance().getKernel().getComponent(DatabaseStorage.class).applicationContext;
        // Reads the defaultdb Storage element from the loaded storage configuration.
        Configuration storage = ConfigurationHelper.getConfiguration(StorageManagerFactory.getConfiguration(),
                "/Configuration/Global/Storages/Storage[@Id='defaultdb']");
        // Order matters: first the data source, then the entity manager factory built on it, and
        // only then is the storage registered with the storage layer.
        new JDBCDataSourceBeanConfigurer(ctx, storage).configure();
        new EntityManagerFactoryBeanConfigurer(ctx, storage).configure(true);
        ctx.getBean(StorageFactoryConfigurationLoader.class).configureStorage(storage, "");
    }
}
