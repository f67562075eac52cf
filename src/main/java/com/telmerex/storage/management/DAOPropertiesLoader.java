package com.telmerex.storage.management;

import com.telmerex.configuration.ConfigurationException;
import com.telmerex.storage.DAOProperties;

/**
 * Resolves the storage and caching of the DAO for a publication, type mapping and item extension.
 */
public interface DAOPropertiesLoader {

    DAOProperties getDAOProperties(int publicationId, String typeMapping, String itemExtension) throws ConfigurationException;
}
