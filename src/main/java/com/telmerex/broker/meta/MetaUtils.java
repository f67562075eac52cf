package com.telmerex.broker.meta;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class to help with Metadata
 *
 */
public class MetaUtils {

	private static final Logger LOG = LoggerFactory.getLogger(MetaUtils.class);


    /**
     * Gets the data roots from broker configuration.
     *
     * @param global      global configuration
     * @param directories map receiving the existing data roots, keyed by lower-cased path
     * @throws ConfigurationException if the configuration cannot be read
     */
    public static void getDataRootsFromGlobalConfiguration(Configuration global, Map<String, File> directories) throws ConfigurationException {

        // Between the Publications tags
        Configuration pubConfig = global.getChild("Publications");
        // Without a Publications element, the map is left unchanged.
        if (pubConfig != null) {
            List<Configuration> pubConfigurations = pubConfig.getChildren();
            for (Configuration pubConfiguration : pubConfigurations) {
                // Entries whose DataRoot does not exist on disk are skipped.
                String pubDir = pubConfiguration.getAttribute("DataRoot", "");
                File pubFile = new File(pubDir);
                if (pubFile.exists()) {
                    // Keys are lower-cased, so roots differing only in case share one entry and
                    // the later one wins.
                    directories.put(pubDir.toLowerCase(), pubFile);
                }
            }
        }
    }

    /**
     * Goes below a Default Publication Data root to get the various Publications
     *     
     *
     * @param defaultDataRoot defaultDataroot for publications
     * @param directories map receiving the subdirectories, keyed by lower-cased canonical path
     */
    public static void getDirectoriesBelowDefaultDataRoot(File defaultDataRoot, Map<String, File> directories) {

        // Go looking into the default data root set up for publications
        File[] defaultDataPubs = null;
        // A missing or non-directory root adds nothing to the map.
        if (defaultDataRoot.exists() && defaultDataRoot.isDirectory()) {
            defaultDataPubs = defaultDataRoot.listFiles();
            for (File dataPub : defaultDataPubs) {
                if (dataPub.exists() && dataPub.isDirectory()) {
                    try {
                        // The canonical path resolves "." and ".." segments, so one directory
                        // reached by different paths gets one key.
                        String dataPubDir = dataPub.getCanonicalPath();
                        if (dataPubDir != null) {
                            directories.put(dataPubDir.toLowerCase(), dataPub);
                        }
                    } catch (IOException e) {
                        // Only this entry is skipped. The remaining subdirectories are still
                        // added.
                        LOG.info("Couldn't get subdir for " + dataPub.getAbsolutePath() + ", reason: " + e.getMessage());
                    }
                }
            }
        }
    }

	/**
	 * Reads the given file in as a URI String
	 * 
	 * @param fullPathName the fully qualified name of the file
	 * @return the URI read from the given file, or an empty string if the file does not exist
	 * @throws StorageException if the file cannot be read
	 */
	public static String readURIFromFile(String fullPathName) throws StorageException {
		// An empty string, not null, is returned when the file does not exist.
		String result = "";
		
		try {
			result = FileUtils.readFile(fullPathName);
		} catch (FileNotFoundException e) {
			LOG.debug("Could not find URL Metadata " + fullPathName + ", returning null.");
		} catch (IOException e) {
			LOG.error("Can't read file " + fullPathName, e);
			// Read errors other than a missing file surface as StorageException.
			throw new StorageException("Can't read file " + fullPathName, e);
		} 
		
		return result;
	}
	
	
}
