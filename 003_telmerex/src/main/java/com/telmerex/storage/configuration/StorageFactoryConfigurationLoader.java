/*
 * Creates and registers one DAO factory per configured Storage element when the bean starts.
 * configure reads the license flag and the Global/Storages section. When the product is enabled,
 * it first passes the whole configuration to SpringContextDynamicConfigurer and then sets up every
 * storage. Otherwise only storages whose Type is exactly "filesystem" are set up, and the rest are
 * logged and skipped. For each storage it sets up, it records filesystem ids and then calls
 * configureStorage, which gets a factory from the application context and puts it into the DAO
 * factory registry.
 */
package com.telmerex.storage.configuration;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.storage.DAOFactory;
import com.telmerex.storage.license.StorageLicenseVerifier;
import com.telmerex.storage.management.StorageRegistry;
import com.telmerex.storage.management.StorageRegistryFactory;
import com.telmerex.storage.util.SpringContextDynamicConfigurer;
import com.telmerex.util.StringUtils;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class StorageFactoryConfigurationLoader {
    private static final Logger LOG = LoggerFactory.getLogger( StorageFactoryConfigurationLoader.class );

    private static final String TYPE = "Type";
    private static final String FILESYSTEM = "filesystem";
    private static final String DEFAULT_STORAGE = "defaultStorage";
    /**
     * Id of a filesystem storage marked defaultStorage="true". It stays null when none is marked,
     * and a later marked storage replaces an earlier one.
     */
    private String defaultFilesystemStorage;
    /**
     * Starts empty so that loadFirstFilesystemStorageId can tell it has not been set yet.
     */
    private String firstFilesystemStorage  = "";

    @Autowired
    private StorageResourceConfigurationLoader configurationLoader;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private StorageLicenseVerifier licenseChecker;
    @Autowired
    private BundleConfigurationLoader bundleConfigurationLoader;
    @Autowired
    private StorageRegistryFactory storageRegistryFactory;

    @PostConstruct
    public void initialize() throws ConfigurationException {
        configure();
    }

    private void configure() throws ConfigurationException {
        // Read once, so every storage in the loop is judged against the same license state.
        boolean isProductEnabled = licenseChecker.isProductEnabled();
        Configuration config = configurationLoader.getConfiguration();
        Configuration storages = ConfigurationHelper.getConfiguration(
                config, "/Configuration/Global/Storages");
        // Shared by all filesystem storages; it is an empty string when the attribute is absent.
        String tempFSTransactionLocation = storages.getAttribute(
                "TempFileSystemTransactionLocation", "");
        if (isProductEnabled) {
            SpringContextDynamicConfigurer.configure(applicationContext, config);
        }
        for (Configuration storage : storages.getChildrenByName("Storage")) {
            if (isProductEnabled || isFileSystemStorageEnabled(storage)) {
                // Both id recorders check the type themselves, so for a non-filesystem storage
                // accepted only through the license they change nothing.
                loadDefaultFilesystemStorageId(storage);
                loadFirstFilesystemStorageId(storage);
                configureStorage(storage, tempFSTransactionLocation);
            } else{
                LOG.warn("Product is not enabled and storage is not file system!!!");
            }
        }
    }

    /**
     * Check if Storage Type is equal to FILESYSTEM
     *
     * @param storage storage configuration to be checked
     * @return true when its type is FILESYSTEM
     * @throws ConfigurationException
     */
    private boolean isFileSystemStorageEnabled(Configuration storage) throws ConfigurationException {
        // Exact, case-sensitive match against "filesystem", whereas configureStorage compares the
        // same attribute ignoring case.
        return storage.getAttribute(TYPE).equals(FILESYSTEM);
    }

    /**
     * Load the first storage id of filesystem from the configuration which
     * contains all the configured storages
     *
     * @param storage
     * @throws ConfigurationException
     */
    private void loadFirstFilesystemStorageId(Configuration storage) throws ConfigurationException {
        // Only the first filesystem storage set up is kept; once the field is non-empty, later
        // storages leave it unchanged.
        if (StringUtils.isEmpty( this.firstFilesystemStorage ) && isFileSystemStorageEnabled(storage)) {
            this.firstFilesystemStorage = storage.getAttribute( "Id" );
            LOG.debug( "First configured storage id of files system is {}", this.firstFilesystemStorage );
        }
    }

    /**
     * Load the default storage of file system to the variable defaultFilesystemStorage
     *
     * @param storage
     * @throws ConfigurationException
     */
    private void loadDefaultFilesystemStorageId(Configuration storage) throws ConfigurationException {
        // hasAttribute is checked first so the value is read only when present, and only the exact
        // string "true" marks the default.
        if (isFileSystemStorageEnabled(storage) && storage.hasAttribute(DEFAULT_STORAGE) && storage.getAttribute(DEFAULT_STORAGE).equals("true")) {
            this.defaultFilesystemStorage = storage.getAttribute( "Id" );
            LOG.debug( "Filesystem storage is enable and its id is {}", this.defaultFilesystemStorage );
        }
    }


    /**
     * Configure and create a DAO Factory to return DAOs based on the provided
     * configuration. The configuration parameter should have an Id, Type and an
     * optional 'dialect' parameter.
     *
     * @param configuration    the broker configuration.
     * @param tempFSTransactionLocation temporary transaction location passed to file system storages.
     * @throws ConfigurationException
     */
    public void configureStorage(Configuration configuration, String tempFSTransactionLocation) throws ConfigurationException {
        if (configuration == null) {
            LOG.error("Storage configuration should not be null!!");
            throw new ConfigurationException("Storage configuration should not be null!!");
        }
        String storageId = configuration.getAttribute("Id");
        String storageType = configuration.getAttribute("Type");
        String storageClass = configuration.getAttribute("Class");
        try {
            DAOFactory storageDAOFactory;
            try {
                // The bean is looked up by the class's simple name, e.g. Class
                // "a.b.FileDAOFactory" gives bean name "FileDAOFactory". The class must therefore
                // be loadable here, and a bean with that name must exist in the context.
                String daoFactoryClass = Class.forName( storageClass ).getSimpleName();
                if (FILESYSTEM.equalsIgnoreCase(storageType)) {
                    // getBean with arguments passes them to the bean's construction, so filesystem
                    // factories receive the storage id and the shared temp transaction location.
                    storageDAOFactory = (DAOFactory) applicationContext.getBean(daoFactoryClass, storageId, tempFSTransactionLocation);
                } else {
                    String dialect = configuration.getAttribute("dialect");
                    // Other storage types receive the storage id and their dialect attribute
                    // instead.
                    storageDAOFactory = (DAOFactory) applicationContext.getBean(daoFactoryClass, storageId, dialect);
                }
            } catch (ClassNotFoundException e) {
                throw new ConfigurationException( "Could not load DAO Factory class: " + storageClass, e );
            }
            // The factory is configured with its own Storage element and then with the DAO bundle
            // configuration before it is put into the registry.
            storageDAOFactory.configure(configuration);
            storageDAOFactory.configureBundle(bundleConfigurationLoader.getDaoBundlesConfiguration());
            StorageRegistry<DAOFactory> daoFactoryRegistry = storageRegistryFactory.getRegistry("DAO_FACTORY_REGISTRY");
            // Registered under the id the factory reports, not the Id attribute read above.
            daoFactoryRegistry.put(storageDAOFactory.getStorageId(), storageDAOFactory);
        } catch (StorageException e) {
            // Both failure paths end as ConfigurationException. During start-up this propagates
            // out of the @PostConstruct method and so fails bean creation.
            LOG.error("Unable to load DAO factory for storageId {}, storageType {}, storageClass {}", storageId, storageType, storageClass, e );
            throw new ConfigurationException("Unable to load DAO factory", e);
        }
    }

    public String getFirstFilesystemStorage() {
        return this.firstFilesystemStorage;
    }

    public String getDefaultFilesystemStorage() {
        return this.defaultFilesystemStorage;
    }
}
