package com.telmerex.storage.wrapper;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.storage.DAOProperties;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.BaseDAO;

/**
 * The skeleton of a storage wrapper
 */
public abstract class WrapperFactory {

    /**
     * Allows the Wrapper to be configured with information sourced from the storage section of the configuration and
     * the Storage Manager
     * 
     * @param configuration - storage section of the configuration
     * @param sm - the Storage Manager
     * @throws ConfigurationException
     */
    public abstract void configure(Configuration configuration, StorageManagerFactory sm) throws ConfigurationException;

    /**
     * Wraps the underlying DAO, which may be wrapped by other Wrappers.
     * 
     * @param dao The DAO instance
     * @param props DAO information's
     * @return a new DAO wrapped
     * @throws StorageException
     */
    public abstract BaseDAO wrapDAO(BaseDAO dao, DAOProperties props) throws StorageException;

    /**
     * Get the DAO Super interfaces the wrapper handles
     * 
     * @return Class[]
     */
    public abstract Class[] getSupportedInterface();

    /**
     * Check whether the Wrapper can wrap the DAO
     * 
     * @param dao - The DAO in question
     * @return boolean
     */
    protected boolean checkDAOSupported(BaseDAO dao) {
        // The result is true when the DAO implements at least one supported interface. An empty
        // array gives false, and so does a null DAO, since isInstance(null) is false.
        boolean foundOne = false;
        // The loop stops at the first match, so the order of the array never changes the result.
        for (Class theClass : getSupportedInterface()) {
            if (theClass.isInstance(dao)) {
                foundOne = true;
                break;
            }
        }
        return foundOne;
    }
}
