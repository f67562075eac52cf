/*
 * Resolves a data access object for a publication id, type mapping and optional item extension.
 * getDAO asks DAOPropertiesLoader for the DAO properties and gets a DAO from the DAOFactory
 * registered under their storage id. When the properties are marked cached, it may swap in a
 * caching DAO class loaded by reflection, and it then passes the result through each configured
 * WrapperFactory bean. DAOs built outside a transaction are kept in the registry named
 * CACHED_REGISTRY and reused. initialize must run before any lookup because it assigns both
 * registries, and destroy shuts down the factories and stops the transaction monitor.
 */
package com.telmerex.storage.management;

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
 * The default Storage Manager for locating DAOs for a specified publication and
 * item type.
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
	 * Set only in initialize, and only when the license checker reports the product disabled;
	 * otherwise it stays null and serves as the fallback key in getDAOFactoryForStorageId.
	 */
	private String defaultStorage;

	/**
	 * Shared by two kinds of keys: the "loaded-..." keys built in getDAO, which hold wrapped DAOs,
	 * and the keys from DAOProperties.generateCachingKey in getCachedDAO, which hold unwrapped
	 * caching or storage DAOs.
	 */
	private StorageRegistry<BaseDAO> cachedDAOs;

	/**
	 * Factories keyed by storage id; this class only looks them up and shuts them down.
	 */
	private StorageRegistry<DAOFactory> daoFactories;

	/**
	 * Initializes this manager for use. This also starts the transaction
	 * monitor.
	 *
	 * @throws ConfigurationException
	 */
	@PostConstruct
	public void initialize() throws ConfigurationException {
		String defaultFilesystemStorage = storageFactoryConfigurationLoader.getDefaultFilesystemStorage();
		String firstFilesystemStorage = storageFactoryConfigurationLoader.getFirstFilesystemStorage();

		if (!licenseChecker.isProductEnabled()) {
			// Without a valid license, fall back to the default (or else the first) filesystem storage.
			defaultStorage = StringUtils.isNotEmpty(defaultFilesystemStorage) ? defaultFilesystemStorage : firstFilesystemStorage;
		}

		// Both registries are fetched by name here, so any getDAO or factory lookup before
		// initialize has run would dereference a null field.
		cachedDAOs = registryFactory.getRegistry("CACHED_REGISTRY");
		daoFactories = registryFactory.getRegistry("DAO_FACTORY_REGISTRY");

		transactionMonitor.start();
	}

	/**
	 * Destroys this manager and shuts down it's resources. This also shuts down
	 * the transaction monitor.
	 *
	 * @throws StorageException
	 */
	@PreDestroy
	public void destroy() throws StorageException {
		// shutdown all dao factories
		for (DAOFactory daoFactory : daoFactories.values()) {
			// Each factory is shut down before the transaction monitor is stopped.
			LOG.info("Shutting down DAO Factory of type: " + daoFactory.getClass());
			daoFactory.shutdownFactory();
		}

		// stop the transaction monitor
		LOG.info("Stopping transaction monitor");
		transactionMonitor.stop();
		transactionMonitor = null;
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public BaseDAO getDefaultDAO(StorageTypeMapping typeMapping) throws StorageException {
		// The default DAO is the one for publication id 0, with no extension and no transaction,
		// so it is reused under the key "loaded-0-<mapping>-null".
		return getDAO(0, typeMapping.getConfigurationName(), null, null);
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public BaseDAO getDefaultDAO(String typeMapping) throws StorageException {
		return getDAO(0, typeMapping, null, null);
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public BaseDAO getDAO(int publicationId, StorageTypeMapping typeMapping) throws StorageException {
		return getDAO(publicationId, typeMapping.getConfigurationName(), null, null);
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public BaseDAO getDAOForTransaction(int publicationId, StorageTypeMapping typeMapping, String transactionId)
			throws StorageException {
		return getDAO(publicationId, typeMapping.getConfigurationName(), null, transactionId);
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public BaseDAO getDAOForTransaction(int publicationId, String typeMapping, String transactionId)
			throws StorageException {
		return getDAO(publicationId, typeMapping, null, transactionId);
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public BaseDAO getDAOForTransaction(int publicationId, StorageTypeMapping typeMapping, String itemExtension,
										String transactionId) throws StorageException {
		return getDAO(publicationId, typeMapping.getConfigurationName(), itemExtension, transactionId);
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public BaseDAO getDAOForTransaction(int publicationId, String typeMapping, String itemExtension,
										String transactionId) throws StorageException {
		return getDAO(publicationId, typeMapping, itemExtension, transactionId);
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public BaseDAO getDAO(int publicationId, String typeMapping) throws StorageException {
		return getDAO(publicationId, typeMapping, null, null);
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public BaseDAO getDAO(int publicationId, StorageTypeMapping typeMapping, String itemExtension)
			throws StorageException {
		return getDAO(publicationId, typeMapping.getConfigurationName(), itemExtension, null);
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public BaseDAO getDAO(int publicationId, String typeMapping, String itemExtension, String transactionId)
			throws StorageException {
		// Example: publication 5, mapping "Page" and a null extension give "loaded-5-Page-null";
		// the null becomes the text "null", and the transaction id is not part of the key.
		String cachingKey = "loaded-" + publicationId + "-" + typeMapping + "-" + itemExtension;

		// outside a transaction, reuse the DAO loaded earlier for the same key
		if (transactionId == null && cachedDAOs.contains(cachingKey)) {
			return cachedDAOs.get(cachingKey);
		}

		try {
			// The properties supply the storage id, the type mapping used with the factory, and
			// whether a caching DAO applies. A ConfigurationException from here or from
			// getCachedDAO is turned into a StorageException below.
			DAOProperties daoProperties = daoPropertiesLoader.getDAOProperties(publicationId, typeMapping, itemExtension);

			BaseDAO baseDAO;
			if (daoProperties.isCached()) {
				LOG.debug("Loading a cached DAO for publicationId/typeMapping/itemExtension: {} / {} / {}", publicationId, typeMapping, itemExtension);
				baseDAO = getCachedDAO(daoProperties, transactionId);
			} else {
				LOG.debug("Loading a non cached DAO for publicationId/typeMapping/itemExtension: {} / {} / {}", publicationId, typeMapping, itemExtension);
				baseDAO = getOriginalDAO(daoProperties, transactionId);
			}

			// Wrappers run on every fresh load, including over a caching DAO reused from the
			// registry. The wrapped result is stored under the "loaded-..." key, so a repeat call
			// outside a transaction returns it without wrapping again.
			baseDAO = runWrappers(baseDAO, daoProperties);

			// A DAO built for a transaction is bound to that transaction id, so it is never stored
			// for reuse.
			if (transactionId == null) {
				cachedDAOs.put(cachingKey, baseDAO);
			}

			return baseDAO;

		} catch (ConfigurationException e) {
			throw new StorageException("Unable to retrieve request DAO for publication/type: " + publicationId + " / "
					+ typeMapping, e);
		}
	}

	private BaseDAO getOriginalDAO(DAOProperties daoProperties, String transactionId) throws StorageException {
		// If no factory is registered for this storage id, the default storage's factory may be
		// used instead; see getDAOFactoryForStorageId.
		DAOFactory daoFactory = getDAOFactoryForStorageId(daoProperties.getStorageId());

		BaseDAO baseDAO;
		if (transactionId != null) {
			baseDAO = daoFactory.getDAOForTypeMappingInTransaction(daoProperties.getTypeMapping(), transactionId);
		} else {
			baseDAO = daoFactory.getDAOForTypeMapping(daoProperties.getTypeMapping());
		}
		return baseDAO;
	}

	private BaseDAO getCachedDAO(DAOProperties daoProperties, String transactionId) throws StorageException,
			ConfigurationException {
		// cached DAOs are registered under their own key, generated from the DAO properties
		String cachingDAOKey = daoProperties.generateCachingKey();

		BaseDAO storageDAO;
		// A transaction always gets a freshly built DAO, even when a reusable one is registered
		// under this key.
		if (cachedDAOs.contains(cachingDAOKey) && transactionId == null) {
			// registered DAOs are only reused outside a transaction
			storageDAO = cachedDAOs.get(cachingDAOKey);
		} else {
			storageDAO = getOriginalDAO(daoProperties, transactionId);

			// Maps a type mapping to the class name of its caching DAO; a type mapping with no
			// entry falls through to the uncached branch.
			Map<String, String> cachingDAOClasses = bundleConfigurationLoader.getCachedDAOClasses();
			if (cachingDAOClasses.containsKey(daoProperties.getTypeMapping())) {
				String cachingDAOClass = cachingDAOClasses.get(daoProperties.getTypeMapping());
				try {
					// Called with the configured class name, CachedBaseDAO as the expected type
					// and the storage DAO as a BaseDAO argument; the resulting instance replaces
					// the storage DAO returned to the caller.
					BaseDAO cachedDAO = (BaseDAO) ReflectionUtil.loadClassInstanceWithType(cachingDAOClass, CachedBaseDAO.class,
							BaseDAO.class, storageDAO);

					if (transactionId == null) {
						cachedDAOs.put(cachingDAOKey, cachedDAO);
					}

					storageDAO = cachedDAO;
				} catch (TelmerexReflectionException e) {
					// error while setting up cached DAO... just go with the non-cached version
					LOG.error("Error while caching DAO, returning uncached.", e);
					LOG.debug("Storing non cached DAO into caching map as there was an exception instantiating the cached version of the DAO");

					if (transactionId == null) {
						// Registering the uncached DAO under the caching key means later calls
						// outside a transaction reuse it and do not retry the reflection.
						cachedDAOs.put(cachingDAOKey, storageDAO);
					}
				}
			} else {
				// no caching DAO class configured, return non-cached version
				LOG.info("While loading caching DAO, no configuration found, returning uncached.");
				LOG.debug("Storing non cached DAO into caching map as there is no configuration present for the cached version of the DAO");

				if (transactionId == null) {
					// As in the failure case, the uncached DAO is stored so that the bundle
					// configuration is not consulted again for this key outside a transaction.
					cachedDAOs.put(cachingDAOKey, storageDAO);
				}
			}
		}

		return storageDAO;
	}

	private BaseDAO runWrappers(BaseDAO baseDAO, DAOProperties properties) throws StorageException {
		BaseDAO wrappedDAO = baseDAO;

		// The beans are looked up from the Spring context on each call. Each factory whose wrapper
		// is configured wraps the result of the previous one, so the last one applied is
		// outermost.
		Map<String, WrapperFactory> wrapperFactories = applicationContext
				.getBeansOfType(WrapperFactory.class);

		int numberOfWrappersInstalled = 0;
		for (WrapperFactory wrapperFactory : wrapperFactories.values()) {
			if (wrapperFactory.isWrapperConfigured()) {
				wrappedDAO = wrapperFactory.wrapDAO(wrappedDAO, properties);
				numberOfWrappersInstalled++;
			}
		}

		// Counts only the factories that actually wrapped the DAO.
		LOG.debug("Wrapping DAO's, currently {} wrappers installed", numberOfWrappersInstalled);

		return wrappedDAO;
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public BaseDAO getDAOForStorageId(String storageId, StorageTypeMapping typeMapping) throws StorageException {
		// These storage-id lookups skip the DAO properties, the reuse registry, the caching DAO
		// and the wrappers; the factory's DAO is returned as is.
		DAOFactory daoFactory = getDAOFactoryForStorageId(storageId);
		return daoFactory.getDAOForTypeMapping(typeMapping.getConfigurationName());
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public BaseDAO getDAOForStorageId(String storageId, String typeMapping) throws StorageException {
		DAOFactory daoFactory = getDAOFactoryForStorageId(storageId);
		return daoFactory.getDAOForTypeMapping(typeMapping);
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public BaseDAO getDAOForStorageIdAndTransaction(String storageId, StorageTypeMapping typeMapping,
													String transactionId) throws StorageException {
		DAOFactory daoFactory = getDAOFactoryForStorageId(storageId);
		return daoFactory.getDAOForTypeMappingInTransaction(typeMapping.getConfigurationName(), transactionId);
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public BaseDAO getDAOForStorageIdAndTransaction(String storageId, String typeMapping, String transactionId)
			throws StorageException {
		DAOFactory daoFactory = getDAOFactoryForStorageId(storageId);
		return daoFactory.getDAOForTypeMappingInTransaction(typeMapping, transactionId);
	}

	@Override
	/**
	 * {@inheritDoc}
	 */
	public DAOFactory getDAOFactoryForStorageId(String storageId) throws StorageException {
		// The order is the exact storage id, then defaultStorage, then an exception. Example: with
		// "db1" absent, the license disabled and defaultStorage "fs" registered, the factory for
		// "fs" is returned.
		if (daoFactories.contains(storageId)) {
			return daoFactories.get(storageId);
		} else if (daoFactories.contains(defaultStorage)) {
			return daoFactories.get(defaultStorage);
		} else {
			String message = String.format("No Data Access Object Factory for %s. %s",
					storageId, " Check if the default file system is properly defined and ItemTypes defaultStorageId is correct.");
			// The message is picked by the license state at the time of the failure, not at
			// startup.
			if (!licenseChecker.isProductEnabled()) {
				message = String.format("No Data Access Object Factory for %s. %s",
						storageId, " This exception is thrown if the license is not valid, not present or expired and the default filesystem storage is not defined.");
			}
			throw new StorageException(message);
		}
	}
}
