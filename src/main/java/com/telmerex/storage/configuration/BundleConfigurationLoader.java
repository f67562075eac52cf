/*
 * Builds the DAO bundle configuration at startup. It first reads a base bundle document from
 * DAO_BUNDLE_FILE. Then, for each Bundle element under the storage configuration's
 * StorageBindings, it reads the referenced file together with the schema CONFIG_BUNDLE_NAME and
 * merges that file's StorageDAOBundle and StorageDAO entries into the base, matching bundles on
 * type and DAOs on typeMapping. After the merge, the typeMapping-to-class pairs of the bundle of
 * type 'cached' are copied into a map. initialize runs configure once after injection; until then
 * the getters return null and an empty map.
 */
package com.telmerex.storage.configuration;

import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.XMLConfigurationReader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * BundleConfigurationLoader loads the DAO bundles configuration and merges any
 * custom storage bindings into it.
 */
@Component
public class BundleConfigurationLoader
{
	private static final Logger LOG = LoggerFactory.getLogger(BundleConfigurationLoader.class);

	/** The constant BUNDLE_TYPE. */
	public static final String BUNDLE_TYPE = "type";

	/** The constant BUNDLE_DAO_TYPE_MAPPING. */
	public static final String BUNDLE_DAO_TYPE_MAPPING = "typeMapping";

	/** The constant BUNDLE_DAO_CLASS. */
	public static final String BUNDLE_DAO_CLASS = "class";

	/**
	 * Schema passed only when reading each custom bindings file; the base file is read without it.
	 */
	private static final String CONFIG_BUNDLE_NAME = "schemas/cd_storage_dao_bundle.xsd";

	private static final String DAO_BUNDLE_FILE = "com/telmerex/storage/cd_storage_dao_bundle.xml";

	/**
	 * Merged bundle document; configure assigns it and the merge loop then changes it in place
	 * before getDaoBundlesConfiguration hands it out.
	 */
	private Configuration daoBundlesConfiguration;

	/**
	 * typeMapping to class name for the DAOs of the 'cached' bundle, filled at the end of
	 * configure; stays empty if the merged document has no such bundle.
	 */
	private final Map<String, String> cachedDAOClasses = new HashMap<>();

	@Autowired
	private StorageResourceConfigurationLoader configurationLoader;

	/**
	 * Initializes class and loads configuration for DAO bundles.
	 *
	 * @throws ConfigurationException the configuration exception
	 */
	@PostConstruct
	public void initialize() throws ConfigurationException
	{
		configure();
	}

	/**
	 * Setup.
	 *
	 * @throws ConfigurationException the configuration exception
	 */
	private void configure() throws ConfigurationException
	{
		// The field is replaced here, so each configure call starts again from the base file
		// before custom bindings extend or overwrite it.
		daoBundlesConfiguration = new XMLConfigurationReader()
				.readConfiguration(DAO_BUNDLE_FILE);

		// Each Bundle element names one custom file in its src attribute; files are merged in
		// document order, so a later file overrides a DAO class set by an earlier one.
		List<Configuration> bundleSources = ConfigurationHelper.getConfigurations(configurationLoader.getConfiguration(),
				"/Configuration/Global/Storages/StorageBindings/Bundle");

		for (Configuration bundleSource : bundleSources)
		{
			String src = bundleSource.getAttribute("src");
			LOG.info("Custom storage bindings defined, loading {}", src);

			Configuration storageDAOBundles = new XMLConfigurationReader()
					.readConfiguration(src, CONFIG_BUNDLE_NAME);

			for (Configuration storageDAOBundle : storageDAOBundles
					.getChildrenByName("StorageDAOBundle"))
			{
				String daoBundleType = storageDAOBundle.getAttribute(BUNDLE_TYPE);
				// XPath of the base bundle with the same type, e.g. type cached gives
				// /StorageDAOBundles/StorageDAOBundle[@type='cached']; it also serves as the
				// prefix of each DAO path below.
				String daoBundleXpath = "/StorageDAOBundles/StorageDAOBundle" + 
						"[@" + BUNDLE_TYPE + "='" + daoBundleType + "']";

				Configuration configuredStorageDAOBundle = ConfigurationHelper.getConfiguration(daoBundlesConfiguration, daoBundleXpath);

				// A bundle type absent from the merged document gets a new, empty StorageDAOBundle
				// appended, so its DAOs below have a parent to be added to.
				if (configuredStorageDAOBundle == null)
				{
					configuredStorageDAOBundle = new Configuration("StorageDAOBundle");
					configuredStorageDAOBundle.setAttribute(BUNDLE_TYPE, daoBundleType);
					daoBundlesConfiguration.addConfiguration(configuredStorageDAOBundle);
				}

				// Add DAOs that are not in the bundle yet, and replace the
				// class of those that already are
				for (Configuration storageDAO : storageDAOBundle
						.getChildrenByName("StorageDAO"))
				{
					String daoName = storageDAO
							.getAttribute(BUNDLE_DAO_TYPE_MAPPING);
					String daoClass = storageDAO.getAttribute(BUNDLE_DAO_CLASS);

					// Extends the bundle path with the DAO's typeMapping, e.g.
					// .../StorageDAOBundle[@type='cached']/StorageDAO[@typeMapping='Page'].
					StringBuilder daoXpath = new StringBuilder(daoBundleXpath);
					daoXpath.append( "/StorageDAO[@" )
							.append(BUNDLE_DAO_TYPE_MAPPING)
							.append("='")
							.append(daoName)
							.append("']");

					Configuration existingDAO = ConfigurationHelper.getConfiguration(daoBundlesConfiguration, 
					        daoXpath.toString());

					// New DAOs are appended straight to the bundle found or created above.
					if (existingDAO == null)
					{
						Configuration newDaoConfiguration = new Configuration(
								"StorageDAO");
						newDaoConfiguration.setAttribute(BUNDLE_DAO_TYPE_MAPPING,
								daoName);
						newDaoConfiguration.setAttribute(BUNDLE_DAO_CLASS,
								daoClass);
						configuredStorageDAOBundle
								.addConfiguration(newDaoConfiguration);
						LOG.info(
								"Added '{}' for storage '{}' with '{}'.",
								daoName, daoBundleType,
								daoClass);
					}
					else
					{
					    // Appending /@class turns the DAO path into the path of its class
					    // attribute, so only the class is overwritten and the entry keeps its
					    // place.
					    daoXpath.append( "/@" ).
					    	append( BUNDLE_DAO_CLASS );
						
						ConfigurationHelper.setStringValue(daoBundlesConfiguration, 
						        daoXpath.toString(), daoClass);
						LOG.warn(
								"CAUTION: Replaced '{}' for storage '{}' with '{}'.",
								daoName, daoBundleType,
								daoClass);
					}
				}
			}
		}

		/*
		 * Pre-load the DAO classes of the 'cached' bundle.
		 */
		String cachedDAOBundleXpath = "/StorageDAOBundles/StorageDAOBundle[@" + BUNDLE_TYPE + "='cached']/StorageDAO";
		// Runs after the merge, so the cached map reflects custom bindings as well as the base
		// file.
		List<Configuration> cachedDAOConfigs = ConfigurationHelper.getConfigurations(daoBundlesConfiguration, 
				cachedDAOBundleXpath);
		for (Configuration cachedDAOConfig : cachedDAOConfigs)
		{
			String type = cachedDAOConfig.getAttribute(BUNDLE_DAO_TYPE_MAPPING);
			String className = cachedDAOConfig.getAttribute(BUNDLE_DAO_CLASS);
			// If a typeMapping repeats within the bundle, the class of the last entry is kept.
			cachedDAOClasses.put(type, className);
		}
	}

	/**
	 * Gets DAO bundles configuration.
	 *
	 * @return the DAO bundles configuration
	 */
	public Configuration getDaoBundlesConfiguration()
	{
		return daoBundlesConfiguration;
	}

	/**
	 * Get DAO classes of the 'cached' bundle.
	 *
	 * @return the cached dao classes
	 */
	public Map<String, String> getCachedDAOClasses()
	{
		return cachedDAOClasses;
	}
}
