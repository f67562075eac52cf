package com.telmerex.storage;

import com.telmerex.DeliveryRuntimeException;
import com.telmerex.broker.StorageException;
import com.telmerex.cd.core.exceptions.TelmerexLifecycleException;
import com.telmerex.cd.core.kernel.ContentDeliveryKernel;
import com.telmerex.cd.core.kernel.KernelFactory;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.storage.configuration.StorageResourceConfigurationLoader;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.license.StorageLicenseVerifier;
import com.telmerex.storage.management.CacheManager;
import com.telmerex.storage.management.StorageManager;
import com.telmerex.storage.management.TransactionManager;

import java.io.Serializable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory class giving access to the Storage Manager and related components of the delivery kernel.
 */
public class StorageManagerFactory
{
    private static final Logger LOG = LoggerFactory.getLogger(StorageManagerFactory.class);

    public static final String BUNDLE_DAO_TYPE_MAPPING = "typeMapping";

    public static final String BUNDLE_DAO_CLASS = "class";

    /**
     * Runtime reconfiguration is no longer supported; this always throws.
     *
     * @param configuration the configuration that was requested.
     * @throws ConfigurationException never thrown; a DeliveryRuntimeException is thrown instead.
     * @deprecated Runtime reconfiguration of storage is no longer supported.
     */
    @Deprecated
    public static synchronized void reconfigure(final Configuration configuration) throws ConfigurationException
    {
    	LOG.warn("Reconfigure invoked '{}'. No longer support runtime reconfiguration.", configuration );
        // Always throws an unchecked DeliveryRuntimeException. The configuration argument is only
        // logged and never applied.
        throw new DeliveryRuntimeException("No longer support runtime reconfiguration, please reload spring context");
    }

    /**
     * Locate and return the storageManager
     */
    protected static StorageManager getStorageManager() throws StorageException {
        // Resolved from the kernel on every call; nothing is cached in this class.
        return getComponent(StorageManager.class);
    }
    
    /**
     * Turns a lookup StorageException into an unchecked DeliveryRuntimeException, which is why
     * getActiveTransactions and rollbackTransaction declare no checked exception.
     */
    private static TransactionManager getTransactionManager() {
        try
        {
            return getComponent(TransactionManager.class);
            
        }
        catch ( StorageException e )
        {
            throw new DeliveryRuntimeException("Unable to load transaction manager", e);
        }
    }
    
    /**
     * A lookup StorageException is caught and rethrown as DeliveryRuntimeException, so the
     * declared StorageException never leaves this method.
     */
    private static CacheManager getCacheManager() throws StorageException  {
        try
        {
            return getComponent(CacheManager.class);
            
        }
        catch ( StorageException e )
        {
            throw new DeliveryRuntimeException("Unable to load cache manager", e);
        }
    }


    /**
     * All component lookups go through the KernelFactory singleton. Only a kernel lifecycle
     * failure is wrapped into the checked StorageException; other exceptions from getComponent
     * pass through unchanged.
     */
    private static <T> T getComponent(Class<T> componentClass) throws StorageException {
        try
        {
            ContentDeliveryKernel contentDeliveryKernel = KernelFactory.getInstance().getKernel();
            return contentDeliveryKernel.getComponent(componentClass);
        }
        
        catch ( TelmerexLifecycleException e )
        {
            throw new StorageException("Unable to load content delivery kernel", e);
        }
    }

    /**
     * Whether or not the product is enabled.
     *
     * @return true if the product is licenses; otherwise false.
     * @throws RuntimeException if the StorageLicenseVerifier component cannot be loaded.
     */
    public static boolean isProductEnabled()
    {
        try {
            // If the verifier cannot be loaded, this throws instead of returning false, so callers
            // cannot mistake a lookup failure for an unlicensed product.
            return getComponent(StorageLicenseVerifier.class).isProductEnabled();
        } catch (StorageException e) {
            throw new RuntimeException("Unable to get StorageManager", e);
        }
    }

    /**
     * Returns a DAO for a given Broker TypeMapping,
     * with a null itemExtension and transactionId
     *
     * @param typeMapping mapping descriptor
     * @return A DAO for a given typeMapping
     * @throws StorageException    on items not being found in Map
     */
    public static BaseDAO getDefaultDAO(StorageTypeMapping typeMapping) throws StorageException
    {
        // Publication id 0 with null extension and transaction id is what every default DAO
        // overload passes down.
        return getDAO(0, typeMapping.getConfigurationName(),  null, null);
    }
    /**
     * Returns a DAO for a given Broker TypeMapping,
     * with a null itemExtension and transactionId
     *
     * @param typeMapping mapping descriptor
     * @return A DAO for a given typeMapping
     * @throws StorageException    on items not being found in Map
     */
    public static BaseDAO getDefaultDAO(String typeMapping) throws StorageException
    {
        return getDAO(0, typeMapping, null, null);
    }
    /**
     * Returns a DAO for a given Publication Id and Broker TypeMapping,
     * with a null itemExtension and transactionId
     *
     * @param publicationId publication id
     * @param typeMapping   mapping descriptor
     * @return A DAO for a given publicationId and typeMapping
     * @throws StorageException    on items not being found in Map
     */
    public static BaseDAO getDAO(int publicationId, StorageTypeMapping typeMapping) throws StorageException
    {
        return getDAO(publicationId, typeMapping.getConfigurationName(), null, null);
    }

    /**
     * Returns a DAO for a given Publication Id and Broker TypeMapping
     *
     * @param publicationId publication id
     * @param typeMapping   mapping descriptor
     * @param transactionId transaction id
     * @return A DAO for a given publicationId and typeMapping
     * @throws StorageException    on items not being found in Map
     */
    public static BaseDAO getDAOForTransaction(final int publicationId, final StorageTypeMapping typeMapping, final String transactionId) throws StorageException
    {
        return getDAO(publicationId, typeMapping.getConfigurationName(), null, transactionId);
    }

    public static BaseDAO getDAOForTransaction(final int publicationId, final String typeMapping, final String transactionId) throws StorageException
    {
        return getDAO(publicationId, typeMapping, null, transactionId);
    }
    /**
     * Returns a DAO for a given Publication Id and Broker TypeMapping
     *
     * @param publicationId publication id
     * @param typeMapping   mapping descriptor
     * @param itemExtension extension extension
     * @param transactionId transaction id
     * @return A DAO for a given publicationId and typeMapping
     * @throws StorageException    on items not being found in Map
     */
    public static BaseDAO getDAOForTransaction(final int publicationId, final StorageTypeMapping typeMapping, final String itemExtension, final String transactionId) throws StorageException
    {
        return getDAO(publicationId, typeMapping.getConfigurationName(), itemExtension, transactionId);
    }

    public static BaseDAO getDAOForTransaction(final int publicationId, final String typeMapping, final String itemExtension, final String transactionId) throws StorageException
    {
        return getDAO(publicationId, typeMapping, itemExtension, transactionId);
    }
    /**
     * Returns a DAO for a given Publication Id and Broker TypeMapping,
     * with a null itemExtension and transactionId
     *
     * @param publicationId     publication id
     * @param typeMapping       mapping descriptor
     * @return A DAO for a given publicationId and typeMapping
     * @throws StorageException    when type to DAO mapping do not exist
     */
    public static BaseDAO getDAO(final int publicationId, String typeMapping) throws StorageException
    {
        return getDAO(publicationId, typeMapping, null, null);
    }

    public static BaseDAO getDAO(final int publicationId, StorageTypeMapping typeMapping, final String itemExtension)
            throws StorageException
    {
        return getDAO(publicationId, typeMapping.getConfigurationName(), itemExtension, null);
    }

    /**
     * Returns a DAO for a given Publication Id and Broker TypeMapping
     *
     * @param publicationId publication id
     * @param typeMapping   mapping descriptor
     * @param itemExtension extension extension
     * @param transactionId transaction id
     * @return A DAO for a given publicationId and typeMapping
     * @throws StorageException    on items not being found in Map
     */
    public static BaseDAO getDAO(final int publicationId, final String typeMapping, final String itemExtension, final String transactionId) throws StorageException
    {
        // Every getDAO and getDAOForTransaction overload ends here, resolving the StorageManager
        // again on each call.
        return getStorageManager().getDAO(publicationId, typeMapping, itemExtension, transactionId);
    }
    
    /**
     * Returns a DAO for a given StorageId and StorageTypeMapping
     *
     * @param storageId The Storage Id to be used.
     * @param typeMapping mapping descriptor
     * @return A DAO for a given StorageId and typeMapping
     * @throws StorageException    on items not being found in Map
     */
    public static BaseDAO getDAOForStorageId(final String storageId, StorageTypeMapping typeMapping) throws StorageException
    {
        return getStorageManager().getDAOForStorageId(storageId, typeMapping);
    }
    
    /**
     * Returns a DAO for a given StorageId and Broker TypeMapping
     *
     * @param storageId The Storage Id to be used.
     * @param typeMapping mapping descriptor
     * @return A DAO for a given StorageId and typeMapping
     * @throws StorageException    on items not being found in Map
     */
    public static BaseDAO getDAOForStorageId(final String storageId, final String typeMapping) throws StorageException
    {
        return getStorageManager().getDAOForStorageId(storageId, typeMapping);
    }
    
    /**
     * Returns a DAO for a given StorageId and StorageTypeMapping and transactionId
     *
     * @param storageId The Storage Id to be used.
     * @param typeMapping mapping descriptor
     * @param transactionId transaction id
     * @return A DAO for a given StorageId and typeMapping
     * @throws StorageException    on items not being found in Map
     */
    public static BaseDAO getDAOForStorageIdAndTransaction(final String storageId, final StorageTypeMapping typeMapping, final String transactionId) throws StorageException
    {
        return getStorageManager().getDAOForStorageIdAndTransaction(storageId, typeMapping, transactionId);
    }

    /**
     * Returns a DAO for a given StorageId and Broker TypeMapping and transactionId
     *
     * @param storageId The Storage Id to be used.
     * @param typeMapping mapping descriptor
     * @param transactionId transaction id
     * @return A DAO for a given StorageId and typeMapping
     * @throws StorageException    on items not being found in Map
     */
    public static BaseDAO getDAOForStorageIdAndTransaction(final String storageId, final String typeMapping, final String transactionId) throws StorageException
    {
        return getStorageManager().getDAOForStorageIdAndTransaction(storageId, typeMapping, transactionId);
    }

    /**
     * Get a map containing the currently active transactions.
     *
     * @return a map of currently active transactions and when they started.
     */
    protected static Map<String, Long> getActiveTransactions()
    {
        // The manager lookup fails unchecked, so callers of this method see a
        // DeliveryRuntimeException rather than a StorageException.
        return getTransactionManager().getActiveTransactions();
    }

    /**
     * Start a transaction.
     *
     * @param transactionId the ID of the transaction.
     * @throws StorageException if there is a problem registering the transaction
     */
    public static void startTransaction(final String transactionId) throws StorageException
    {
        getTransactionManager().startTransaction(transactionId);
    }

    /**
     * Commit a transaction
     *
     * @param transactionId the ID of the transaction.
     * @throws StorageException if there is a problem committing the transaction
     */
    public static void commitTransaction(final String transactionId) throws StorageException
    {
        // A StorageException here comes from the commit itself; a failure to obtain the manager
        // arrives as DeliveryRuntimeException.
        getTransactionManager().commitTransaction(transactionId);
    }

    public static void addDelayedCacheInvalidation(final String transactionId, final String cacheRegion, final Serializable key) throws StorageException
    {
        // Because getCacheManager wraps its own lookup failure, a StorageException here can only
        // come from addDelayedCacheInvalidation.
        getCacheManager().addDelayedCacheInvalidation(transactionId, cacheRegion, key);
    }

    /**
     * Attempt to rollback a timed out transaction.
     * Failures are logged, not thrown.
     *
     * @param transactionId the ID of the transaction.
     */
    public static void rollbackTimedOutTransaction(final String transactionId)
    {
        // Only a StorageException from timeoutTransaction is caught and logged. A failure to
        // obtain the TransactionManager is a DeliveryRuntimeException and propagates to the
        // caller.
        try
        {
            getTransactionManager().timeoutTransaction(transactionId);
        }
        catch (StorageException e)
        {
            LOG.error("Unable to rollback, could not retrieve TransactionManager", e);
        }
    }

    /**
     * Rollback a transaction.
     *
     * @param transactionId the ID of the transaction.
     */
    public static void rollbackTransaction(final String transactionId)
    {
        // Nothing is caught here, so both a lookup failure and any unchecked rollback failure
        // reach the caller.
        getTransactionManager().rollbackTransaction(transactionId);
    }

    public static Configuration getConfiguration()
    {
        try
        {
            // Goes to the kernel directly instead of through getComponent, so kernel and
            // configuration failures both become DeliveryRuntimeException rather than
            // StorageException.
            return KernelFactory.getInstance().getKernel().getComponent(StorageResourceConfigurationLoader.class).getConfiguration();
        }
        catch (TelmerexLifecycleException | ConfigurationException e)
        {
            throw new DeliveryRuntimeException("Unable to load Delivery kernel", e);
        }
    }

    public static void closeStorageManagerFactory() 
    {
        // Always throws; there is no close path through this factory.
        throw new DeliveryRuntimeException("No longer support runtime reconfiguration, please close spring context");
    }
}
