/*
 * Hands out BaseDAO instances for a publication, type mapping and optional item extension,
 * resolving each request through DAOProperties to a DAOFactory. Non-transactional results are kept
 * in a shared cached registry. When the properties ask for caching, a configured caching DAO class
 * is placed around the factory DAO. Every configured WrapperFactory bean then wraps the result.
 * The DAO factory registry is fetched by name from StorageRegistryFactory, so it is the same
 * instance TransactionManagerImpl iterates; this class looks factories up in it and shuts them
 * down but never adds any. initialize must run before any lookup, because both registries are null
 * until then.
 */
package com.telmerex.storage.management;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.storage.ConfigurationRepositoryMonitor;
import com.telmerex.storage.DAOFactory;
import com.telmerex.storage.DAOProperties;
import com.telmerex.storage.StorageManagerTransactionMonitor;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.caching.CachedBaseDAO;
import com.telmerex.storage.configuration.BundleConfigurationLoader;
import com.telmerex.storage.configuration.StorageFactoryConfigurationLoader;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.license.LicenseChecker;
import com.telmerex.storage.wrapper.WrapperFactory;
import com.telmerex.util.ReflectionUtil;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TelmerexReflectionException;

import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Implementation of Storage Manager.
 */
@Component("StorageManagerImpl")
public class StorageManagerImpl implements StorageManager {
    private static final Logger LOG = LoggerFactory.getLogger(StorageManagerImpl.class);

    @Autowired
    private StorageFactoryConfigurationLoader storageFactoryConfigurationLoader;
    @Autowired
    private StorageManagerTransactionMonitor transactionMonitor;
    @Autowired
    private LicenseChecker licenseChecker;
    @Autowired
    private StorageRegistryFactory registryFactory;
    @Autowired
    private BundleConfigurationLoader bundleConfigurationLoader;
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private DAOPropertiesLoader daoPropertiesLoader;

    /**
     * Fallback storage id used by getDAOFactoryForStorageId; it is assigned only when the license
     * check reports the product as disabled, and otherwise stays null.
     */
    private String defaultStorage;
    /**
     * Holds two kinds of entries under different keys: fully wrapped DAOs keyed "loaded-..." by
     * getDAO, and unwrapped caching or plain DAOs keyed by DAOProperties.generateCachingKey() in
     * getCachedDAO.
     */
    private StorageRegistry<BaseDAO> cachedDAOs;
    /**
     * Maps storage ids to DAOFactory instances and is shared by name with TransactionManagerImpl.
     */
    private StorageRegistry<DAOFactory> daoFactories;
    @Autowired
    private ConfigurationRepositoryMonitor configRepoMonitor;

    @PostConstruct
    public void initialize() throws ConfigurationException {
        String defaultFilesystemStorage = storageFactoryConfigurationLoader.getDefaultFilesystemStorage();
        String firstFilesystemStorage = storageFactoryConfigurationLoader.getFirstFilesystemStorage();
        // With the product disabled, the configured default filesystem storage wins, and the first
        // filesystem storage is used only when that default is empty.
        if (!licenseChecker.isProductEnabled()) {
            defaultStorage = StringUtils.isNotEmpty(defaultFilesystemStorage) ?
                defaultFilesystemStorage :
                firstFilesystemStorage;
        }
        // These names select shared registries: StorageRegistryFactory creates each one on first
        // request and returns the same instance for every later request with that name.
        cachedDAOs = registryFactory.getRegistry("CACHED_REGISTRY");
        daoFactories = registryFactory.getRegistry("DAO_FACTORY_REGISTRY");
        transactionMonitor.start();
        try {
            // The monitor may already be running; in that case it is not started again and the
            // fact is only logged.
            if (!configRepoMonitor.isAlive()) {
                configRepoMonitor.start("cd_storage_conf.xml");
            } else {
                LOG.info("Configuration Repository Monitor already started");
            }
        } catch (com.sdl.delivery.configuration.ConfigurationException e) {
            // The caught type is the fully qualified ConfigurationException, not the imported one
            // declared by this method; it is logged and initialisation completes without the
            // monitor.
            LOG.info("Configuration Repository not configured in '{}'", "cd_storage_conf.xml");
        }
    }

    @PreDestroy
    public void destroy() throws StorageException {
        // Factories are shut down before the transaction monitor stops; a StorageException from
        // any shutdownFactory leaves destroy at that point, so later factories and both monitors
        // are not stopped.
        for (DAOFactory daoFactory : daoFactories.values()) {
            LOG.info("Shutting down DAO Factory of type: " + daoFactory.getClass());
            daoFactory.shutdownFactory();
        }

        LOG.info("Stopping transaction monitor");
        transactionMonitor.stop();
        transactionMonitor = null;
        try {
            // An InterruptedException from stop is logged rather than rethrown, so destroy still
            // returns normally.
            configRepoMonitor.stop();
        } catch (InterruptedException e) {
            LOG.info("Configuration Repository Monitor was already stopped");
        }
    }

    @Override
    public BaseDAO getDefaultDAO(StorageTypeMapping typeMapping) throws StorageException {
        // Uses publication id 0 with no item extension or transaction, so the result is cached
        // under a key such as loaded-0-Page-null.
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
    public BaseDAO getDAOForTransaction(int publicationId, StorageTypeMapping typeMapping, String transactionId) throws
        StorageException {
        return getDAO(publicationId, typeMapping.getConfigurationName(), null, transactionId);
    }

    @Override
    public BaseDAO getDAOForTransaction(int publicationId, String typeMapping, String transactionId) throws
        StorageException {
        return getDAO(publicationId, typeMapping, null, transactionId);
    }

    @Override
    public BaseDAO getDAOForTransaction(int publicationId,
                                        StorageTypeMapping typeMapping,
                                        String itemExtension,
                                        String transactionId) throws StorageException {
        return getDAO(publicationId, typeMapping.getConfigurationName(), itemExtension, transactionId);
    }

    @Override
    public BaseDAO getDAOForTransaction(int publicationId, String typeMapping, String itemExtension, String
        transactionId) throws StorageException {
        return getDAO(publicationId, typeMapping, itemExtension, transactionId);
    }

    @Override
    public BaseDAO getDAO(int publicationId, String typeMapping) throws StorageException {
        return getDAO(publicationId, typeMapping, null, null);
    }

    @Override
    public BaseDAO getDAO(int publicationId, StorageTypeMapping typeMapping, String itemExtension) throws
        StorageException {
        return getDAO(publicationId, typeMapping.getConfigurationName(), itemExtension, null);
    }

    @Override
    public BaseDAO getDAO(int publicationId,
                          String typeMapping,
                          String itemExtension,
                          String transactionId) throws StorageException {
        // Example: publication 5, mapping "Page" and a null extension give "loaded-5-Page-null". A
        // null extension and the literal string "null" therefore share a key.
        String cachingKey = "loaded-" + publicationId + "-" + typeMapping + "-" + itemExtension;
        // Transactional requests skip the cache both here and when storing below, so each one gets
        // a fresh DAO bound to its transaction id.
        if (transactionId == null && cachedDAOs.contains(cachingKey)) {
            return cachedDAOs.get(cachingKey);
        }
        try {
            DAOProperties daoProperties = daoPropertiesLoader.getDAOProperties(publicationId, typeMapping, itemExtension);
            BaseDAO baseDAO;
            // The cached flag from DAOProperties decides whether a configured caching DAO class is
            // placed around the factory DAO.
            if (daoProperties.isCached()) {
                LOG.debug("Loading a cached DAO for publicationId/typeMapping/itemExtension: {} / {} / {}",
                    publicationId, typeMapping, itemExtension);
                baseDAO = getCachedDAO(daoProperties, transactionId);
            } else {
                LOG.debug("Loading a non cached DAO for publicationId/typeMapping/itemExtension: {} / {} / {}",
                    publicationId, typeMapping, itemExtension);
                baseDAO = getOriginalDAO(daoProperties, transactionId);
            }
            // Wrappers run only on a cache miss. Later hits return the already wrapped DAO, so a
            // change in which wrappers are configured is not seen by DAOs already cached here.
            baseDAO = runWrappers(baseDAO, daoProperties);
            if (transactionId == null) {
                cachedDAOs.put(cachingKey, baseDAO);
            }
            return baseDAO;
        } catch (ConfigurationException e) {
            // Only configuration failures are converted here; a StorageException from the factory
            // lookup propagates unchanged.
            throw new StorageException("Unable to retrieve request DAO for publication/type: " +
                publicationId + " / " + typeMapping, e);
        }
    }

    /**
     * Resolves the factory by storage id, falling back to the default storage through
     * getDAOFactoryForStorageId. It asks for a transaction-bound DAO when a transaction id is
     * given.
     */
    private BaseDAO getOriginalDAO(DAOProperties daoProperties, String transactionId) throws StorageException {
        DAOFactory daoFactory = getDAOFactoryForStorageId(daoProperties.getStorageId());
        BaseDAO baseDAO;
        if (transactionId != null) {
            baseDAO = daoFactory.getDAOForTypeMappingInTransaction(daoProperties.getTypeMapping(), transactionId);
        } else {
            baseDAO = daoFactory.getDAOForTypeMapping(daoProperties.getTypeMapping());
        }
        return baseDAO;
    }

    private BaseDAO getCachedDAO(DAOProperties daoProperties, String transactionId) throws
        StorageException,
        ConfigurationException {
        // This key comes from the resolved properties, not the request, so requests for different
        // publications or extensions can share one caching DAO when their properties produce the
        // same key.
        String cachingDAOKey = daoProperties.generateCachingKey();
        BaseDAO storageDAO;
        // A cached entry is used only outside transactions; inside one, a new transactional DAO is
        // always created and never stored.
        if (cachedDAOs.contains(cachingDAOKey) && transactionId == null) {
            storageDAO = cachedDAOs.get(cachingDAOKey);
        } else {
            storageDAO = getOriginalDAO(daoProperties, transactionId);
            Map<String, String> cachingDAOClasses = bundleConfigurationLoader.getCachedDAOClasses();
            // The caching class is looked up by the type mapping resolved in DAOProperties, not by
            // the one the caller passed.
            if (cachingDAOClasses.containsKey(daoProperties.getTypeMapping())) {
                String cachingDAOClass = cachingDAOClasses.get(daoProperties.getTypeMapping());
                try {
                    // The configured class is instantiated reflectively around the freshly loaded
                    // storage DAO, typed against CachedBaseDAO and BaseDAO.
                    BaseDAO cachedDAO = (BaseDAO)
                        ReflectionUtil.loadClassInstanceWithType(cachingDAOClass,
                            CachedBaseDAO.class, BaseDAO.class, storageDAO);
                    if (transactionId == null) {
                        cachedDAOs.put(cachingDAOKey, cachedDAO);
                    }
                    storageDAO = cachedDAO;
                } catch (TelmerexReflectionException e) {
                    // On reflection failure the plain DAO is stored under the same key, so
                    // instantiation is not retried on later non-transactional requests.
                    LOG.error("Error while caching DAO, returning uncached.", e);
                    LOG.debug("Storing non cached DAO into caching map as there was an exception instantiating the cached version of the DAO");
                    if (transactionId == null) {
                        cachedDAOs.put(cachingDAOKey, storageDAO);
                    }
                }
            } else {
                LOG.info("While loading caching DAO, no configuration found, returning uncached.");
                LOG.debug("Storing non cached DAO into caching map as there is no configuration present for the cached version of the DAO");
                // As in the failure branch, storing the plain DAO means the configuration lookup
                // is not repeated for this key.
                if (transactionId == null) {
                    cachedDAOs.put(cachingDAOKey, storageDAO);
                }
            }
        }
        return storageDAO;
    }

    private BaseDAO runWrappers(BaseDAO baseDAO, DAOProperties properties) throws StorageException {
        BaseDAO wrappedDAO = baseDAO;
        // Beans are read from the Spring context on every call. Each configured factory wraps the
        // previous result, so the last one in the map's iteration order ends up outermost, and
        // unconfigured factories are skipped.
        Map<String, WrapperFactory> wrapperFactories = applicationContext.getBeansOfType(WrapperFactory.class);
        int numberOfWrappersInstalled = 0;
        for (WrapperFactory wrapperFactory : wrapperFactories.values()) {
            if (wrapperFactory.isWrapperConfigured()) {
                wrappedDAO = wrapperFactory.wrapDAO(wrappedDAO, properties);
                numberOfWrappersInstalled++;
            }
        }
        LOG.debug("Wrapping DAO's, currently {} wrappers installed", numberOfWrappersInstalled);
        return wrappedDAO;
    }

    @Override
    public BaseDAO getDAOForStorageId(String storageId, StorageTypeMapping typeMapping) throws StorageException {
        // The storage-id lookups bypass DAOProperties, both caches and the wrappers, returning the
        // factory's DAO directly.
        DAOFactory daoFactory = getDAOFactoryForStorageId(storageId);
        return daoFactory.getDAOForTypeMapping(typeMapping.getConfigurationName());
    }

    @Override
    public BaseDAO getDAOForStorageId(String storageId, String typeMapping) throws StorageException {
        DAOFactory daoFactory = getDAOFactoryForStorageId(storageId);
        return daoFactory.getDAOForTypeMapping(typeMapping);
    }

    @Override
    public BaseDAO getDAOForStorageIdAndTransaction(String storageId,
                                                    StorageTypeMapping typeMapping,
                                                    String transactionId) throws StorageException {
        DAOFactory daoFactory = getDAOFactoryForStorageId(storageId);
        return daoFactory.getDAOForTypeMappingInTransaction(typeMapping.getConfigurationName(), transactionId);
    }

    @Override
    public BaseDAO getDAOForStorageIdAndTransaction(String storageId,
                                                    String typeMapping,
                                                    String transactionId) throws StorageException {
        DAOFactory daoFactory = getDAOFactoryForStorageId(storageId);
        return daoFactory.getDAOForTypeMappingInTransaction(typeMapping, transactionId);
    }

    @Override
    public DAOFactory getDAOFactoryForStorageId(String storageId) throws StorageException {
        // Lookup order is the requested id, then the default storage id, then failure. contains
        // rejects empty ids, so an empty storageId goes straight to the fallback.
        if (daoFactories.contains(storageId)) {
            return daoFactories.get(storageId);
        }
        if (daoFactories.contains(defaultStorage)) {
            return daoFactories.get(defaultStorage);
        }
        String message = String.format("No Data Access Object Factory for %s. %s",
            storageId,
            " Check if the default file system is properly defined and ItemTypes defaultStorageId is correct.");
        // The message names the license as the cause only when the product is disabled, which is
        // also the only case in which defaultStorage was assigned.
        if (!licenseChecker.isProductEnabled()) {
            message = String.format("No Data Access Object Factory for %s. %s",
                storageId,
                " This exception is thrown if the license is not valid, not present or expired and the default filesystem storage is not defined.");
        }
        throw new StorageException(message);
    }

}
