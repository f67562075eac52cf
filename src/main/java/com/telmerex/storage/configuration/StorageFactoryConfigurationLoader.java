/*
 * Creates a DAO factory for each Storage element of the storage configuration, once after
 * injection, and registers it in the DAO_FACTORY_REGISTRY registry. When the license checker
 * reports the product as not enabled, the Spring context is not configured dynamically, and
 * Storage elements whose type is not filesystem are skipped with a warning. While walking the
 * storages, it records the id of the first filesystem storage and of the last one marked
 * defaultStorage true. Each factory is configured with its Storage element and then with the
 * merged bundle document from BundleConfigurationLoader, which must already be built at that
 * point.
 */
package com.telmerex.storage.configuration;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.storage.DAOFactory;
import com.telmerex.storage.filesystem.FSDAOFactory;
import com.telmerex.storage.license.StorageLicenseChecker;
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

/**
 * StorageFactoryConfigurationLoader is responsible for creating and registering
 * the DAO factories of the configured storages.
 */
@SuppressWarnings({"PMD.LongVariable", "PMD.CyclomaticComplexity", "PMD.MethodCount"})
@Component
public class StorageFactoryConfigurationLoader
{
    private static final Logger LOG = LoggerFactory.getLogger(StorageFactoryConfigurationLoader.class);

	private static final String TYPE = "Type";

	private static final String FILESYSTEM = "filesystem";

	private static final String DEFAULT_STORAGE = "defaultStorage";

	// Stays null when no filesystem storage has defaultStorage set to "true".
	private String defaultFilesystemStorage;

	// Starts empty so that the first filesystem storage seen fills it; later ones leave it
	// unchanged.
	private String firstFilesystemStorage = "";

	@Autowired
	private StorageResourceConfigurationLoader configurationLoader;

	@Autowired
	private ApplicationContext applicationContext;

	@Autowired
	private StorageLicenseChecker licenseChecker;

	@Autowired
	private BundleConfigurationLoader bundleConfigurationLoader;

	@Autowired
	private StorageRegistryFactory storageRegistryFactory;
	
    /**
     * Initializes class and loads DAO factories.
     *
     * @throws ConfigurationException the configuration exception
     */
    @PostConstruct
    public void initialize() throws ConfigurationException
    {
        configure();
    }

    private void configure() throws ConfigurationException
	{
		boolean isProductEnabled = licenseChecker.isProductEnabled();

		Configuration config = configurationLoader.getConfiguration();

		Configuration storages = ConfigurationHelper.getConfiguration(config, "/Configuration/Global/Storages");
		// An absent attribute gives an empty location, which is passed as is to each filesystem
		// factory.
		String tempFSTransactionLocation = storages.getAttribute("TempFileSystemTransactionLocation", "");

		/*
		 * The Spring context is only configured dynamically when the product is enabled.
		 */
		if (isProductEnabled)
		{
			// Runs before any storage is configured.
			SpringContextDynamicConfigurer.configure(applicationContext, config);
		}

		for (Configuration storage : storages.getChildrenByName("Storage"))
		{
			if (!isProductEnabled)
			{
				if (!isFileSystemStorageEnabled(storage))
				{
					LOG.warn("Product is not enabled and storage is not file system!!!");
					continue;
				}
			}

			loadDefaultFilesystemStorageId(storage);

			loadFirstFilesystemStorageId(storage);

			configureStorage(storage, tempFSTransactionLocation);
		}
	}

	private boolean isFileSystemStorageEnabled(Configuration storage) throws ConfigurationException
	{
		// Compares case-sensitively, so a Type such as 'FileSystem' does not count as filesystem.
		return storage.getAttribute(TYPE).equals(FILESYSTEM);
	}

	private void loadFirstFilesystemStorageId(Configuration storage) throws ConfigurationException
	{
		if (StringUtils.isEmpty(firstFilesystemStorage) && isFileSystemStorageEnabled(storage))
		{
			firstFilesystemStorage = storage.getAttribute("Id");
			LOG.debug("First configured storage id of files system is {}", firstFilesystemStorage);
		}
	}

	private void loadDefaultFilesystemStorageId(Configuration storage) throws ConfigurationException
	{
		// defaultStorage must be the exact text "true"; each matching storage overwrites the id,
		// so the last one wins.
		if (isFileSystemStorageEnabled(storage) && storage.hasAttribute(DEFAULT_STORAGE)
				&& storage.getAttribute(DEFAULT_STORAGE).equals("true"))
		{
			defaultFilesystemStorage = storage.getAttribute("Id");
			LOG.debug("Filesystem storage is enable and its id is {}", defaultFilesystemStorage);
		}
	}

    /**
     * Responsible for DAOFactory setup and bundle configuration
     * @param configuration the storage configuration
     * @param tempFSTransactionLocation the temporary file system transaction location
     * @throws ConfigurationException when the DAO factory cannot be loaded
     */
	@SuppressWarnings("unchecked")
	public void configureStorage(Configuration configuration, String tempFSTransactionLocation) throws ConfigurationException
	{
		// Null input is logged and rejected before any attribute is read.
		if (configuration == null)
		{
			LOG.error("Storage configuration should not be null!!");
			throw new ConfigurationException("Storage configuration should not be null!!");
		}

		String storageId = configuration.getAttribute("Id");
		String storageType = configuration.getAttribute(TYPE);
		String storageClass = configuration.getAttribute("Class");

		try
		{
			DAOFactory storageDAOFactory;
			// Only this exact class name selects the JPA bean, built with the storage id and
			// dialect; every other Class value gets the FSDAOFactory bean, built with the storage
			// id and the temporary transaction location.
			if (storageClass.equals("com.telmerex.storage.persistence.JPADAOFactory"))
			{
				String dialect = configuration.getAttribute("dialect");
				storageDAOFactory = (DAOFactory) applicationContext.getBean("JPADAOFactory", new Object[]{storageId, dialect});
			}
			else
			{
				storageDAOFactory = (FSDAOFactory) applicationContext.getBean("FSDAOFactory",
						new Object[]{storageId, tempFSTransactionLocation});
			}

			// Storage settings are applied first, then the bundle document, and the factory is
			// registered only after both succeed.
			storageDAOFactory.configure(configuration);

			storageDAOFactory.configureBundle(bundleConfigurationLoader.getDaoBundlesConfiguration());

			StorageRegistry<DAOFactory> daoFactoryRegistry = storageRegistryFactory.getRegistry("DAO_FACTORY_REGISTRY");
			// Keyed by the id the factory reports, not by the Id attribute read above.
			daoFactoryRegistry.put(storageDAOFactory.getStorageId(), storageDAOFactory);

		}
		catch (StorageException e)
		{
			// A StorageException from either configure step is logged with the storage details and
			// rethrown as a ConfigurationException that keeps the cause.
			LOG.error("Unable to load DAO factory for storageId {}, storageType {}, storageClass {}", storageId, storageType, storageClass, e);
			throw new ConfigurationException("Unable to load DAO factory", e);
		}
	}

	public String getFirstFilesystemStorage()
	{
		return firstFilesystemStorage;
	}

	public String getDefaultFilesystemStorage()
	{
		return defaultFilesystemStorage;
	}
}
