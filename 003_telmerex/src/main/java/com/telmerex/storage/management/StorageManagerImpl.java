package com.telmerex.storage.management;

import com.sdl.delivery.configuration.utils.ConditionUtil;
import com.telmerex.broker.StorageException;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.storage.DAOFactory;
import com.telmerex.storage.DAOProperties;
import com.telmerex.storage.StorageManagerTransactionMonitor;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.caching.CachedBaseDAO;
import com.telmerex.storage.configuration.BundleConfigurationLoader;
import com.telmerex.storage.configuration.StorageFactoryConfigurationLoader;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.license.StorageLicenseVerifier;
import com.telmerex.storage.wrapper.WrapperFactory;
import com.telmerex.util.ReflectionUtil;
import com.telmerex.util.TelmerexReflectionException;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Provides DAO (Data Access Objects) instances to delivery code (broker
 * module).
 *
 */
@Component("StorageManagerImpl")
public class StorageManagerImpl implements StorageManager {

    private static final Logger LOG = LoggerFactory.getLogger(StorageManagerImpl.class);

    @Autowired
    private StorageFactoryConfigurationLoader storageFactoryConfigurationLoader;

    @Autowired
    private StorageManagerTransactionMonitor transactionMonitor;

    @Autowired
    private StorageLicenseVerifier licenseVerifier;

    @Autowired
    private StorageRegistryFactory registryFactory;

    @Autowired
    private BundleConfigurationLoader bundleConfigurationLoader;

    @Autowired
    private ConfigurableApplicationContext applicationContext;

    @Autowired
    private DAOPropertiesLoader daoPropertiesLoader;

    /**
     * Identifies the default storage, used in cases when not all storages are
     * enabled due to problems with the license (missing, expired).
     */
    private String defaultStorage;

    /**
     * Registry of instances of {@link BaseDAO}, keyed by their caching keys.
     */
    private StorageRegistry<BaseDAO> cachedDAOs;

    /**
     * Registry of {@link DAOFactory} objects, mapped against the storage
     * identifier from configuration.
     */
    private StorageRegistry<DAOFactory> daoFactories;

    /**
     * Initializes the storage manager: determines the default storage when the
     * product is not enabled by the license, loads the registries and starts
     * the transaction monitor.
     *
     */
    @PostConstruct
    public void initialize() {
        // Only when the license is not valid we provide access only for
        // filesystem storages, declared as default.
        if (!licenseVerifier.isProductEnabled()) {
            // Only reached when the license does not enable the product; otherwise defaultStorage
            // stays null. A configured default filesystem storage wins, and the first filesystem
            // storage is used when that setting is null or empty.
            String defaultFilesystemStorage = storageFactoryConfigurationLoader.getDefaultFilesystemStorage();

            if (!ConditionUtil.isNullOrEmpty(defaultFilesystemStorage)) {
                defaultStorage = defaultFilesystemStorage;
            } else {
                defaultStorage = storageFactoryConfigurationLoader.getFirstFilesystemStorage();
            }
        }

        // Every lookup reads these two registries, so they must be assigned before any DAO is
        // requested.
        cachedDAOs = registryFactory.getRegistry("CACHED_REGISTRY");
        daoFactories = registryFactory.getRegistry("DAO_FACTORY_REGISTRY");

        // Started only after the registries are in place.
        transactionMonitor.start();
    }

    /**
     * Stops the storage manager, shuts down the DAO factories and stops the
     * transaction monitor.
     *
     * @throws StorageException if a DAO factory fails to shut down.
     */
    @PreDestroy
    public void destroy() throws StorageException {
        // Factories are shut down before the monitor stops. A StorageException from one factory
        // ends the loop and propagates, so the remaining factories are not shut down and the
        // monitor is not stopped.
        for (DAOFactory daoFactory : daoFactories.values()) {
            LOG.info("Shutting down DAO Factory of type: " + daoFactory.getClass());
            daoFactory.shutdownFactory();
        }

        LOG.info("Stopping transaction monitor");
        transactionMonitor.stop();
        // This is not necessary, just a way to keep the BEAN reference holding
        // no objects, allowing the context to destroy them if necessary.
        transactionMonitor = null;
    }

    @Override
    public BaseDAO getDefaultDAO(StorageTypeMapping typeMapping) throws StorageException {
        // Default DAOs use publication 0 and no item extension, so they share the registry key
        // "loaded-0-<mapping>-null" with getDAO(0, mapping).
        return getDAO(0, typeMapping.getConfigurationName(), null, null);
    }

    @Override
    public BaseDAO getDefaultDAO(String typeMapping) throws StorageException {
        return getDAO(0, typeMapping, null, null);
    }

    @Override
    public BaseDAO getDAO(int publicationId, StorageTypeMapping typeMapping) throws StorageException {
        return getDAO(publicationId, typeMapping.getConfigurationName(), null, null);
    }

    @Override
    public BaseDAO getDAOForTransaction(int publicationId, StorageTypeMapping typeMapping, String transactionId)
            throws StorageException {
        return getDAO(publicationId, typeMapping.getConfigurationName(), null, transactionId);
    }

    @Override
    public BaseDAO getDAOForTransaction(int publicationId, String typeMapping, String transactionId)
            throws StorageException {
        return getDAO(publicationId, typeMapping, null, transactionId);
    }

    @Override
    public BaseDAO getDAOForTransaction(int publicationId, StorageTypeMapping typeMapping, String itemExtension,
            String transactionId) throws StorageException {
        return getDAO(publicationId, typeMapping.getConfigurationName(), itemExtension, transactionId);
    }

    @Override
    public BaseDAO getDAOForTransaction(int publicationId, String typeMapping, String itemExtension,
            String transactionId) throws StorageException {
        return getDAO(publicationId, typeMapping, itemExtension, transactionId);
    }

    @Override
    public BaseDAO getDAO(int publicationId, String typeMapping) throws StorageException {
        return getDAO(publicationId, typeMapping, null, null);
    }

    @Override
    public BaseDAO getDAO(int publicationId, StorageTypeMapping typeMapping, String itemExtension)
            throws StorageException {
        return getDAO(publicationId, typeMapping.getConfigurationName(), itemExtension, null);
    }

    @Override
    public BaseDAO getDAO(int publicationId, String typeMapping, String itemExtension, String transactionId)
            throws StorageException {
        // A null extension is concatenated as "null": publication 5, mapping "Page" and no
        // extension give "loaded-5-Page-null". This key is separate from the one
        // generateCachingKey yields, so one request can leave two entries in the registry.
        String cachingKey = "loaded-" + publicationId + "-" + typeMapping + "-"
                + itemExtension;
        // Transactional requests never read from or write to the registry; each one builds a new
        // DAO bound to its transaction id.
        if (transactionId == null && cachedDAOs.contains(cachingKey)) {
            return cachedDAOs.get(cachingKey);
        }

        try {
            DAOProperties daoProperties = daoPropertiesLoader.getDAOProperties(publicationId, typeMapping,
                    itemExtension);

            BaseDAO baseDAO;

            // check if we have a caching enabled dao
            if (daoProperties.isCached()) {
                LOG.debug("Loading a cached DAO for publicationId/typeMapping/itemExtension: {} / {} / {}",
                        publicationId, typeMapping, itemExtension);
                baseDAO = getCachedDAO(daoProperties, transactionId);
            } else {
                LOG.debug("Loading a non cached DAO for publicationId/typeMapping/itemExtension: {} / {} / {}",
                        publicationId, typeMapping, itemExtension);
                baseDAO = getOriginalDAO(daoProperties, transactionId);
            }

            // Wrappers run on every newly built DAO, cached or not, and the wrapped result is what
            // gets registered. A registry hit above is therefore returned without being wrapped
            // again.
            baseDAO = runWrappers(baseDAO, daoProperties);

            if (transactionId == null) {
                cachedDAOs.put(cachingKey, baseDAO);
            }

            return baseDAO;
        } catch (ConfigurationException ex) {
            // Only configuration errors are converted here; a StorageException from the factories
            // or wrappers passes through unchanged.
            throw new StorageException(
                    String.format("Unable to retrieve request DAO for publication/type: %s / %s", publicationId, typeMapping), ex);
        }
    }

    /**
     * Gets the original DAO for the storage and type mapping in the given DAO
     * properties. The factory object for the storage implementation provides
     * the instance.
     *
     * @param daoProperties    for this DAO
     * @param transactionId the transaction ID from the transaction when we want
     *                         to get a transaction DAO
     * @return instance of the {@link BaseDAO} requested by the delivery
     * module.
     * @throws StorageException if there is problem with getting the DAO.
     */
    private BaseDAO getOriginalDAO(DAOProperties daoProperties, String transactionId) throws StorageException {
        // Throws StorageException when neither this storage id nor the default storage has a
        // factory.
        DAOFactory daoFactory = getDAOFactoryForStorageId(daoProperties.getStorageId());
        BaseDAO baseDAO;
        if (transactionId != null) {
            baseDAO = daoFactory.getDAOForTypeMappingInTransaction(daoProperties.getTypeMapping(), transactionId);
        } else {
            baseDAO = daoFactory.getDAOForTypeMapping(daoProperties.getTypeMapping());
        }
        return baseDAO;
    }

    /**
     * Gets a caching DAO wrapping the original DAO, using the caching DAO class
     * configured for the type mapping. Falls back to the original DAO when no
     * caching DAO class is configured or it cannot be instantiated.
     *
     * @param daoProperties  the properties of the requested DAO
     * @param transactionId the transaction ID from the transaction when we want
     *                         to get a transaction DAO
     * @return the caching DAO, or the original DAO
     * @throws StorageException if there is problem with getting the DAO.
     * @throws ConfigurationException if the caching DAO classes cannot be read
     * @see BundleConfigurationLoader#getCachedDAOClasses()
     */
    private BaseDAO getCachedDAO(DAOProperties daoProperties, String transactionId) throws StorageException, ConfigurationException {

        // check if the original is already cached, if so return cached version
        // of it, otherwise
        // create a cached version of this dao and add it to the storage
        // registry, then return that
        String cachingDAOKey = daoProperties.generateCachingKey();

        // The caching DAO is registered under the key from generateCachingKey, separately from the
        // "loaded-" key that getDAO uses for the wrapped result.
        BaseDAO storageDAO;
        // check to see if the cached version is already present, if it is not
        // then create it
        if (cachedDAOs.contains(cachingDAOKey) && transactionId == null) {
            storageDAO = cachedDAOs.get(cachingDAOKey);
        } else {
            // get the original non cached DAO;
            storageDAO = getOriginalDAO(daoProperties, transactionId);
            // now get the cached DAOs
            Map<String, String> cachingDAOClasses = bundleConfigurationLoader.getCachedDAOClasses();

            // check the map for a caching DAO class name configured for the
            // typemapping
            if (cachingDAOClasses.containsKey(daoProperties.getTypeMapping())) {
                // The caching DAO class is instantiated with the original DAO handed in, so the
                // caching layer sits directly around the factory DAO and below any wrappers.
                String cachingDAOClass = cachingDAOClasses.get(daoProperties.getTypeMapping());

                try {
                    // create the caching DAO instance with the original DAO
                    // configured within it
                    BaseDAO cachedDAO = (BaseDAO) ReflectionUtil.loadClassInstanceWithType(cachingDAOClass, CachedBaseDAO.class, BaseDAO.class,
                            storageDAO);
                    // add the cached DAO to the main DAO cache registry
                    if (transactionId == null) {
                        cachedDAOs.put(cachingDAOKey, cachedDAO);
                    }
                    // set the cached DAO as the DAO to return
                    storageDAO = cachedDAO;
                } catch (TelmerexReflectionException e) {
                    // After a failed instantiation the plain DAO is registered under the caching
                    // key, so later non-transactional calls reuse it without retrying the caching
                    // class.
                    LOG.error("Error while caching DAO, returning uncached.", e);
                    LOG.debug("Storing non cached DAO into caching map as there was an exception instantiating the cached version of the DAO");
                    // add the non cached version of the DAO to the storage
                    // registry
                    if (transactionId == null) {
                        cachedDAOs.put(cachingDAOKey, storageDAO);
                    }
                }
            } else {
                // Without a configured caching class the plain DAO is registered under the caching
                // key, so the configuration is not consulted again for that key.
                LOG.info("While loading caching DAO, no configuration found, returning uncached.");
                LOG.debug("Storing non cached DAO into caching map as there is no configuration present for the cached version of the DAO");
                // now add the non cached version of the DAO to the storage
                // registry
                if (transactionId == null) {
                    cachedDAOs.put(cachingDAOKey, storageDAO);
                }
            }
        }

        return storageDAO;
    }

    /**
     * Applies every WrapperFactory bean whose wrapper is configured, each around the result of the
     * previous one, so the factory iterated last ends up outermost. The beans are looked up from
     * the context on each call.
     */
    private BaseDAO runWrappers(BaseDAO baseDAO, DAOProperties properties) throws StorageException {
        BaseDAO wrappedDAO = baseDAO;

        // scan them all and get all wrappers
        Map<String, WrapperFactory> wrapperFactories = applicationContext.getBeansOfType(WrapperFactory.class);
        int numberOfWrappersInstalled = 0;
        for (WrapperFactory wrapperFactory : wrapperFactories.values()) {

            if (wrapperFactory.isWrapperConfigured()) {
                // Wrap the baseDAO with the wrapper class
                wrappedDAO = wrapperFactory.wrapDAO(wrappedDAO, properties);
                // here to track how many wrappers have been applied
                numberOfWrappersInstalled++;
            }
        }

        LOG.debug("Wrapping DAO's, currently {} wrappers installed", numberOfWrappersInstalled);
        return wrappedDAO;
    }

    @Override
    public BaseDAO getDAOForStorageId(String storageId, StorageTypeMapping typeMapping) throws StorageException {
        // Goes straight to the factory: no DAO properties, caching DAO, wrappers or registry are
        // involved, so each call asks the factory again.
        DAOFactory daoFactory = getDAOFactoryForStorageId(storageId);
        return daoFactory.getDAOForTypeMapping(typeMapping.getConfigurationName());
    }

    @Override
    public BaseDAO getDAOForStorageId(String storageId, String typeMapping) throws StorageException {
        DAOFactory daoFactory = getDAOFactoryForStorageId(storageId);
        return daoFactory.getDAOForTypeMapping(typeMapping);
    }

    @Override
    public BaseDAO getDAOForStorageIdAndTransaction(String storageId, StorageTypeMapping typeMapping,
            String transactionId) throws StorageException {
        DAOFactory daoFactory = getDAOFactoryForStorageId(storageId);
        return daoFactory.getDAOForTypeMappingInTransaction(typeMapping.getConfigurationName(), transactionId);
    }

    @Override
    public BaseDAO getDAOForStorageIdAndTransaction(String storageId, String typeMapping, String transactionId)
            throws StorageException {
        DAOFactory daoFactory = getDAOFactoryForStorageId(storageId);
        return daoFactory.getDAOForTypeMappingInTransaction(typeMapping, transactionId);
    }

    /**
     * Gets DAO factory for storage id, falling back to the factory of the
     * default storage.
     *
     * @param storageId the storage identifier for the DAO Factory configuration.
     * @return instance of {@link DAOFactory} able to provide DAO for requested
     * storage.
     * @throws StorageException when there is no DAO factory available for this
     *                          storage.
     */
    @Override
    public DAOFactory getDAOFactoryForStorageId(String storageId) throws StorageException {
        if (daoFactories.contains(storageId)) {
            return daoFactories.get(storageId);
        }

        // Fall back to the default storage, which is only set when the product
        // is not enabled by the license.
        if (daoFactories.contains(defaultStorage)) {
            return daoFactories.get(defaultStorage);
        }

        String message = String.format("No Data Access Object Factory for %s. %s", storageId,
                " Check if the default file system is properly defined and ItemTypes defaultStorageId is correct.");
        // The message mentions the license only when the product is not enabled, which is also the
        // only case in which a default storage is assigned.
        if (!licenseVerifier.isProductEnabled()) {
            message = String.format("No Data Access Object Factory for %s. %s %s", storageId,
                    " This exception is thrown if the license is not valid, not present or expired",
                    "and the default filesystem storage is not defined.");
        }

        throw new StorageException(message);
    }
}
