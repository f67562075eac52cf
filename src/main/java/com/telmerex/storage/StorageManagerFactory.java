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
import com.telmerex.storage.license.StorageLicenseChecker;
import com.telmerex.storage.management.CacheManager;
import com.telmerex.storage.management.StorageManager;
import com.telmerex.storage.management.TransactionManager;

import java.io.Serializable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StorageManagerFactory is the public api for accessing the underlying storage.
 * <p/>
 * It provides a number of static methods for getting DAOs which are used to retrieve and persist data and methods for transaction management during
 * publishing operations. All methods are delegated to the components of the content delivery kernel.
 */
@SuppressWarnings("UnusedDeclaration")
public class StorageManagerFactory {
    private static final Logger LOG = LoggerFactory.getLogger(StorageManagerFactory.class);
    public static final String BUNDLE_DAO_TYPE_MAPPING = "typeMapping";
    public static final String BUNDLE_DAO_CLASS = "class";

    /**
     * Shorthand for a lookup with no item extension and outside any transaction.
     */
    public static BaseDAO getDAO(int publicationId, String typeMapping) throws StorageException {
        return getDAO(publicationId, typeMapping, null, null);
    }

    public static BaseDAO getDAO(int publicationId, String typeMapping, String itemExtension, String transactionId)
            throws StorageException {
        return getStorageManager().getDAO(publicationId, typeMapping, itemExtension, transactionId);
    }

    /**
     * @deprecated Runtime reconfiguration is no longer supported; always throws.
     */
    @Deprecated
    public static synchronized void reconfigure(Configuration configuration) throws ConfigurationException {
        // The passed configuration is logged before throwing so the rejected attempt can still be
        // traced.
        LOG.warn("Reconfigure invoked '{}'. No longer support runtime reconfiguration.", configuration);
        throw new DeliveryRuntimeException("No longer support runtime reconfiguration, please reload spring context");
    }

    /**
     * The manager is resolved from the kernel on every call. This class keeps no reference of its
     * own.
     */
    protected static StorageManager getStorageManager() throws StorageException {
        return getComponent(StorageManager.class);
    }

    /**
     * A lookup failure becomes the unchecked DeliveryRuntimeException, so startTransaction,
     * commitTransaction and rollbackTransaction need no handling for a missing manager.
     */
    private static TransactionManager getTransactionManager() {
        try {
            return getComponent(TransactionManager.class);
        } catch (StorageException e) {
            throw new DeliveryRuntimeException("Unable to load transaction manager", e);
        }
    }

    /**
     * A failure to load the cache manager also surfaces as DeliveryRuntimeException, not as the
     * declared StorageException.
     */
    private static CacheManager getCacheManager() throws StorageException {
        try {
            return getComponent(CacheManager.class);
        } catch (StorageException e) {
            throw new DeliveryRuntimeException("Unable to load cache manager", e);
        }
    }

    /**
     * Every component lookup goes through the kernel singleton. A kernel lifecycle failure is
     * rethrown as StorageException, so callers see one checked type.
     */
    private static <T> T getComponent(Class<T> componentClass) throws StorageException {
        try {
            ContentDeliveryKernel contentDeliveryKernel = KernelFactory.getInstance().getKernel();
            return contentDeliveryKernel.getComponent(componentClass);
        } catch (TelmerexLifecycleException e) {
            throw new StorageException("Unable to load content delivery kernel", e);
        }
    }

    /**
     * If the license checker cannot be reached this throws instead of reporting the product as
     * disabled.
     */
    public static boolean isProductEnabled() {
        try {
            return getComponent(StorageLicenseChecker.class).isProductEnabled();
        } catch (StorageException e) {
            throw new RuntimeException("Unable to get StorageManager", e);
        }
    }

    /**
     * Get the default DAO instance for a type mapping.
     *
     * @throws StorageException
     */
    public static BaseDAO getDefaultDAO(StorageTypeMapping typeMapping) throws StorageException {
        // The default DAO is requested with publication id 0.
        return getDAO(0, typeMapping.getConfigurationName(), null, null);
    }

    public static BaseDAO getDefaultDAO(String typeMapping) throws StorageException {
        return getDAO(0, typeMapping, null, null);
    }

    public static BaseDAO getDAO(int publicationId, StorageTypeMapping typeMapping) throws StorageException {
        return getDAO(publicationId, typeMapping.getConfigurationName(), null, null);
    }

    public static BaseDAO getDAOForTransaction(int publicationId, StorageTypeMapping typeMapping, String transactionId) throws StorageException {
        return getDAO(publicationId, typeMapping.getConfigurationName(), null, transactionId);
    }

    public static BaseDAO getDAOForTransaction(int publicationId, String typeMapping, String transactionId) throws StorageException {
        return getDAO(publicationId, typeMapping, null, transactionId);
    }

    public static BaseDAO getDAOForTransaction(int publicationId, StorageTypeMapping typeMapping, String itemExtension, String transactionId) throws StorageException {
        return getDAO(publicationId, typeMapping.getConfigurationName(), itemExtension, transactionId);
    }

    public static BaseDAO getDAOForTransaction(int publicationId, String typeMapping, String itemExtension, String transactionId) throws StorageException {
        return getDAO(publicationId, typeMapping, itemExtension, transactionId);
    }

    public static BaseDAO getDAO(int publicationId, StorageTypeMapping typeMapping, String itemExtension) throws StorageException {
        return getDAO(publicationId, typeMapping.getConfigurationName(), itemExtension, null);
    }

    /**
     * Selects the DAO by storage id rather than by publication id.
     */
    public static BaseDAO getDAOForStorageId(String storageId, StorageTypeMapping typeMapping) throws StorageException {
        return getStorageManager().getDAOForStorageId(storageId, typeMapping);
    }

    public static BaseDAO getDAOForStorageId(String storageId, String typeMapping) throws StorageException {
        return getStorageManager().getDAOForStorageId(storageId, typeMapping);
    }

    public static BaseDAO getDAOForStorageIdAndTransaction(String storageId, StorageTypeMapping typeMapping, String transactionId) throws StorageException {
        return getStorageManager().getDAOForStorageIdAndTransaction(storageId, typeMapping, transactionId);
    }

    public static BaseDAO getDAOForStorageIdAndTransaction(String storageId, String typeMapping, String transactionId) throws StorageException {
        return getStorageManager().getDAOForStorageIdAndTransaction(storageId, typeMapping, transactionId);
    }

    /**
     * Maps each transaction id to its start time in epoch milliseconds.
     * StorageManagerTransactionMonitor reads it this way.
     */
    protected static Map<String, Long> getActiveTransactions() {
        return getTransactionManager().getActiveTransactions();
    }

    /**
     * Starts a storage transaction
     *
     * @param transactionId the id for the transaction being started
     * @throws com.telmerex.broker.StorageException if the transaction cannot be started
     */
    public static void startTransaction(String transactionId) throws StorageException {
        getTransactionManager().startTransaction(transactionId);
    }

    /**
     * Commits a storage transaction.
     *
     * @param transactionId The transactionId for the transaction that was started.
     * @throws StorageException if unable to commit the transaction.
     */
    public static void commitTransaction(final String transactionId) throws StorageException {
        getTransactionManager().commitTransaction(transactionId);
    }


    /**
     * Adds a delayed cache invalidation task to the running transaction specified in transactionId
     *
     * @param transactionId the transaction to add the invalidation to
     * @param cacheRegion The region to invalidate in
     * @param key the key to invalidate
     * @throws StorageException if the invalidation cannot be added
     */
    public static void addDelayedCacheInvalidation(final String transactionId, final String cacheRegion, final Serializable key) throws StorageException {
        // Inside a transaction the invalidation is queued, and it runs when the transaction
        // commits.
        CacheManager cacheManager = getCacheManager();
        cacheManager.addDelayedCacheInvalidation(transactionId, cacheRegion, key);
    }

    /**
     * Roll back a transaction because it timed out
     * @param transactionId the timed out transaction id
     */
    public static void rollbackTimedOutTransaction(String transactionId){
        try {
            // A StorageException from the rollback is logged, not rethrown, so the calling monitor
            // loop keeps running.
            getTransactionManager().timeoutTransaction(transactionId);
        } catch (StorageException e) {
            LOG.error("Unable to rollback, could not retrieve TransactionManager", e);
        }
    }

    /**
     * Rolls back a transaction
     *
     * @param transactionId The transactionId for the transaction being rolled back
     */
    public static void rollbackTransaction(String transactionId) {
        // This is unlike rollbackTimedOutTransaction: nothing is caught here, so any exception
        // reaches the caller.
        getTransactionManager().rollbackTransaction(transactionId);
    }

    /**
     * Load configuration from Kernel.
     *
     * @return Storage Configuration that is loaded from {@link com.telmerex.storage.configuration.StorageResourceConfigurationLoader}.
     */
    public static Configuration getConfiguration() {
        try {
            // Both the kernel lifecycle failure and the configuration failure are wrapped in the
            // same unchecked exception.
            return KernelFactory.getInstance().getKernel().getComponent(StorageResourceConfigurationLoader.class).getConfiguration();
        } catch (TelmerexLifecycleException | ConfigurationException e) {
            throw new DeliveryRuntimeException("Unable to load Delivery kernel", e);
        }
    }

    /**
     * Always throws; the Spring context has to be closed instead.
     */
    public static void closeStorageManagerFactory(){
        throw new DeliveryRuntimeException("No longer support runtime reconfiguration, please close spring context");
    }
}
