/*
 * Hands out data access objects for a publication, type mapping and optional item extension, and
 * coordinates storage transactions across every registered DAO factory. A lazily created singleton
 * holds the configuration, which comes from a step loader that fills in the DAO factories, type
 * mappings, wrapper factories and caching classes. A DAO request resolves its DAOProperties from
 * layered type mappings, takes the DAO from its factory (optionally inside a caching DAO), runs it
 * through every wrapper factory and memoizes the result when no transaction is given. Transactions
 * are tracked in a shared map of start times, fanned out to each factory, and collect cache
 * invalidations that are only applied after a successful commit.
 */
package com.telmerex.storage;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.step.ConfigurationStepLoader;
import com.telmerex.services.BaseService;
import com.telmerex.storage.caching.CachedBaseDAO;
import com.telmerex.storage.configuration.StorageConfigurationArtifacts;
import com.telmerex.storage.configuration.TypeMapping;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.wrapper.WrapperFactory;
import com.telmerex.util.ReflectionUtil;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TelmerexReflectionException;
import com.telmerex.util.timer.ActionTimer;
import com.telmerex.util.timer.ActionTimerFactory;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * This acts as the broker for all Database Access Object provision. It is responsible for loading the various DAO
 * factories that have been defined in the application context, determining which publication, and type of content is
 * requested and returning the correct DAO.
 */
public class StorageManagerFactory extends BaseService
{
    /**
     * Logger shared by every static and instance method; getLogger exposes it to the base service.
     */
    private static final Logger log = LoggerFactory.getLogger( StorageManagerFactory.class );
    /**
     * Produces the timers that measure original DAO loading and caching DAO retrieval.
     */
    private static final ActionTimerFactory actionTimerFactory =
            ActionTimerFactory.createActionTimer( StorageManagerFactory.class );

    /**
     * Public key names; the shown code does not read them itself.
     */
    public static final String BUNDLE_TYPE = "type";
    public static final String BUNDLE_DAO_TYPE_MAPPING = "typeMapping";
    public static final String BUNDLE_DAO_CLASS = "class";
    /**
     * Returned by getConfigFileName and getConfigSchemaName so the base service can locate and
     * validate the storage configuration.
     */
    private static final String CONFIG_FILE_NAME = "cd_storage_conf.xml";

    private static final String CONFIG_SCHEMA_NAME = "schemas/cd_storage_conf.xsd";
    private static final String MANIFEST_LOCATION = "META-INF/build.properties";
    private static final String LICENSE_PRODUCT_NAME = "Telmerex CD Broker";
    private static final String PRODUCT_NAME = "Telmerex CD Storage";
    /**
     * Transaction id mapped to the System.currentTimeMillis value taken when the transaction
     * started. An entry exists from startTransaction until the first commit or rollback removes
     * it, and that removal is what makes a second commit fail. configure replaces the whole map,
     * so transactions started before a reconfigure are no longer known afterwards.
     */
    private static Map<String, Long> activeTransactions = new ConcurrentHashMap<String, Long>();
    /**
     * Static so that each configure call replaces the running monitor and flushInstance can stop
     * it.
     */
    private static StorageManagerTransactionMonitor transactionMonitor;
    /**
     * Declared after activeTransactions, so that map already exists when the static initializer
     * builds the singleton. A construction failure here surfaces as a RuntimeException while the
     * class is being initialized.
     */
    private static StorageManagerFactory instance = reloadInstance();

    /**
     * This contains a map of the different type mappings for the data access objects. &lt;PublicationId_TypeName_,
     * TypeMapping&gt;
     */
    private Map<String, TypeMapping> typeMappings;

    /**
     * Store the configuration artifacts maintained by the configuration step loader
     */
    private StorageConfigurationArtifacts artifacts;

    /**
     * The default filesystem storageId
     */
    private String defaultStorage;

    /**
     * This contains a map of the different data access objects that have been defined in the application context, keyed
     * by their configured storageId.
     */
    private Map<String, DAOFactory> mappedDAOFactories;

    /**
     * This provides a local cache of the DAO objects, keyed by their caching key, so that fewer instances of them are
     * required.
     */
    private Map<String, BaseDAO> cachingDAOs;

    /**
     * Map of DAO properties for the specific publication based on the provided typeMapping and itemExtension.
     */
    private Map<String, DAOProperties> cachedProperties;
    /**
     * Transaction id mapped to cache region mapped to the keys to evict when that transaction
     * commits. A plain HashMap, so every access synchronizes on the map itself.
     */
    private Map<String, Map<String, List<Serializable>>> delayedCacheInvalidation;

    /**
     * Unsynchronized fast path. Only when the instance is null, for example after flushInstance,
     * does it fall through to the synchronized reloadInstance, which checks again.
     */
    protected static StorageManagerFactory getInstance()
    {
        if ( null == instance )
        {
            reloadInstance();
        }

        return instance;
    }

    /**
     * Second null check under the class lock, so concurrent callers create only one instance.
     * Every failure, including non-configuration errors, is logged and rethrown unchecked, so
     * callers of the static API never see a checked exception from construction.
     */
    private synchronized static StorageManagerFactory reloadInstance()
    {
        if ( null == instance )
        {
            try
            {
                instance = new StorageManagerFactory();
                return instance;
            }
            catch ( ConfigurationException x )
            {
                log.error( "Fatal error, unable to load the StorageManagerFactory", x );
                throw new RuntimeException( "Fatal error, unable to load the StorageManagerFactory", x );
            }
            catch ( Throwable x )
            {
                log.error( "Fatal error, unable to load the StorageManagerFactory", x );
                throw new RuntimeException( "Fatal error, unable to load the StorageManagerFactory", x );
            }
        }
        return instance;
    }

    /**
     * Protected constructor since the class is a singleton
     */
    protected StorageManagerFactory() throws ConfigurationException
    {
        // Calls the base service constructor with true; what that flag does is defined in
        // BaseService.
        super( true );
    }

    /**
     * flushInstance sets instance to null, so the second getInstance call builds a brand new
     * factory and configures that one with the new configuration. The old object is discarded, not
     * reused.
     */
    public synchronized static void reconfigure( Configuration config ) throws ConfigurationException
    {
        getInstance().flushInstance();
        getInstance().configure( config );
    }

    /**
     * Here we load the configuration from the step loading system
     */
    @Override
    public void configure( Configuration fullStorageConfiguration ) throws ConfigurationException
    {
        // The base service handles the configuration first; the fields below are then rebuilt from
        // scratch, which discards any cached DAOs, cached properties, active transactions and
        // pending cache invalidations.
        super.configure( fullStorageConfiguration );

        // Placeholder only. The step loader's factories replace this map a few lines below, but it
        // is non-null while the steps run.
        mappedDAOFactories = new ConcurrentHashMap<String, DAOFactory>( );
        cachingDAOs = new ConcurrentHashMap<String, BaseDAO>( );
        cachedProperties = new ConcurrentHashMap<String, DAOProperties>( );
        activeTransactions = new ConcurrentHashMap<String, Long>( );
        delayedCacheInvalidation = new HashMap<String, Map<String, List<Serializable>>>( );

        // The license state is evaluated once per configure and passed to the configuration steps
        // as an artifact, so they can decide which storage bindings to register.
        boolean isProductEnabled = isProductEnabled( );

        artifacts = new StorageConfigurationArtifacts( this );
        artifacts.addArtifact( "isProductEnabled", isProductEnabled );

        ConfigurationStepLoader configurationStepLoader = new ConfigurationStepLoader( "cd_storage_confsteps.xml" );
        // Fills the artifacts with the factories, type mappings and filesystem storage ids read
        // below, so it must run before those getters.
        configurationStepLoader.configure( fullStorageConfiguration, artifacts );

        String defaultFilesystemStorage = ( String ) artifacts.getArtifact( "defaultFilesystemStorage" );
        String firstFilesystemStorage = ( String ) artifacts.getArtifact( "firstFilesystemStorage" );
        mappedDAOFactories = artifacts.getMappedDAOFactories( );
        typeMappings = artifacts.getTypeMappings( );

        // defaultStorage is only assigned without a valid license. The explicitly configured
        // default filesystem storage wins, and the first one found is used otherwise. With a
        // license it keeps its earlier value, null on a fresh instance, and
        // getDAOFactoryForStorageId then has no fallback factory.
        if ( !isProductEnabled )
        {
            defaultStorage =
                    StringUtils.isNotEmpty( defaultFilesystemStorage ) ? defaultFilesystemStorage : firstFilesystemStorage;
        }

        // Start the monitoring thread
        transactionMonitor = new StorageManagerTransactionMonitor( );
        // The monitor is configured and started last, after the factories it may roll back are in
        // place.
        transactionMonitor.configure( fullStorageConfiguration );
        transactionMonitor.start( );
    }

    /**
     * Returns the configuration artifacts maintained by the configuration step loader.
     * @return the StorageConfigurationArtifacts Object of this Storage Configuration.
     */
    public StorageConfigurationArtifacts getContext( )
    {
        return artifacts;
    }

    /**
     * Registers a new DAOFactory
     * @param storageId The storage ID of the factory
     * @param daoFactory The storage factory
     */
    public void addMappedStorageFactory( String storageId, DAOFactory daoFactory )
    {
        // A later registration with the same storageId replaces the earlier factory.
        log.info( "Registering DAOFactory: {} for storageId: {}", daoFactory, storageId );
        mappedDAOFactories.put( storageId, daoFactory );
    }

    /**
     * Requests the default Data Access Object (DAO) for the provided type mapping and returns it.
     * 
     * @param typeMapping the type mapping of the requested DAO.
     * @return the requested DAO.
     * @throws StorageException
     */
    public static BaseDAO getDefaultDAO( StorageTypeMapping typeMapping ) throws StorageException
    {
        // Publication id 0 with no item extension and no transaction. Such DAOs are memoized under
        // a key such as "loaded-0-<mapping>-null".
        return getDAO( 0, typeMapping.getConfigurationName( ), null, null );
    }

    public static BaseDAO getDefaultDAO( String typeMapping ) throws StorageException
    {
        return getDAO( 0, typeMapping, null, null );
    }

    public static BaseDAO getDAO( int publicationId, StorageTypeMapping typeMapping ) throws StorageException
    {
        return getDAO( publicationId, typeMapping.getConfigurationName( ), null, null );
    }

    public static BaseDAO getDAOForTransaction( int publicationId, StorageTypeMapping typeMapping, String transactionId )
            throws StorageException
    {
        return getDAO( publicationId, typeMapping.getConfigurationName( ), null, transactionId );
    }

    public static BaseDAO getDAOForTransaction( int publicationId, String typeMapping, String transactionId )
            throws StorageException
    {
        return getDAO( publicationId, typeMapping, null, transactionId );
    }

    public static BaseDAO getDAOForTransaction( int publicationId,
                                                StorageTypeMapping typeMapping,
                                                String itemExtension,
                                                String transactionId ) throws StorageException
    {
        return getDAO( publicationId, typeMapping.getConfigurationName( ), itemExtension, transactionId );
    }

    public static BaseDAO getDAOForTransaction( int publicationId,
                                                String typeMapping,
                                                String itemExtension,
                                                String transactionId ) throws StorageException
    {
        return getDAO( publicationId, typeMapping, itemExtension, transactionId );
    }

    public static BaseDAO getDAO( int publicationId, String typeMapping ) throws StorageException
    {
        return getDAO( publicationId, typeMapping, null, null );
    }

    public static BaseDAO getDAO( int publicationId, StorageTypeMapping typeMapping, String itemExtension )
            throws StorageException
    {
        return getDAO( publicationId, typeMapping.getConfigurationName( ), itemExtension, null );
    }

    public static BaseDAO getDAO( int publicationId, String typeMapping, String itemExtension, String transactionId )
            throws StorageException
    {
        // Built with string concatenation, so a null extension becomes the text "null". For
        // publication 5, mapping "Page" and no extension the key is "loaded-5-Page-null".
        String cachingKey = "loaded-" + publicationId + "-" + typeMapping + "-" + itemExtension;

        // Memoized DAOs are only reused outside a transaction. A transactional request always
        // builds a fresh DAO bound to its transaction id.
        if ( transactionId == null && getInstance( ).cachingDAOs.containsKey( cachingKey ) )
        {
            return getInstance( ).cachingDAOs.get( cachingKey );
        }
        BaseDAO baseDAO = null;
        try
        {
            // The properties decide the storage id and whether a caching DAO is used. They are
            // themselves memoized per publication, mapping and extension.
            DAOProperties daoProperties = getInstance( ).getDAOProperties( publicationId, typeMapping, itemExtension );

            if ( daoProperties.isCached( ) )
            {
                log.debug( "Loading a cached DAO for publicationId/typeMapping/itemExtension: {} / {} / {}",
                           publicationId,
                           typeMapping,
                           itemExtension );
                baseDAO = getCachedDAO( daoProperties, transactionId );
            }
            else
            {
                log.debug( "Loading a non cached DAO for publicationId/typeMapping/itemExtension: {} / {} / {}",
                           publicationId,
                           typeMapping,
                           itemExtension );
                baseDAO = getOriginalDAO( daoProperties, transactionId );
            }

            // Wrappers are applied on top of either the cached or the original DAO, so the
            // memoized object below is the fully wrapped one.
            baseDAO = getInstance( ).runWrappers( baseDAO, daoProperties );

            if ( transactionId == null )
            {
                // Shares the cachingDAOs map with getCachedDAO, which stores the unwrapped caching
                // DAO under the key produced by DAOProperties instead.
                getInstance( ).cachingDAOs.put( cachingKey, baseDAO );
            }
            return baseDAO;
        }
        catch ( ConfigurationException x )
        {
            // Only ConfigurationException is translated here. StorageException from the factories
            // propagates as it is.
            throw new StorageException( "Unable to retrieve request DAO for publication/type: " + publicationId +
                                        " / " +
                                        typeMapping, x );
        }
    }

    /**
     * Bypasses type mapping resolution, caching and wrappers entirely. The factory lookup still
     * falls back to defaultStorage when storageId is not registered.
     */
    public static BaseDAO getDAOForStorageId( String storageId, StorageTypeMapping typeMapping )
            throws StorageException
    {
        DAOFactory daoFactory = getInstance( ).getDAOFactoryForStorageId( storageId );
        return daoFactory.getDAOForTypeMapping( typeMapping.getConfigurationName( ) );
    }

    public static BaseDAO getDAOForStorageId( String storageId, String typeMapping ) throws StorageException
    {
        DAOFactory daoFactory = getInstance( ).getDAOFactoryForStorageId( storageId );
        return daoFactory.getDAOForTypeMapping( typeMapping );
    }

    /**
     * Same direct lookup, but asks the factory for a DAO bound to the given transaction.
     */
    public static BaseDAO getDAOForStorageIdAndTransaction( String storageId,
                                                            StorageTypeMapping typeMapping,
                                                            String transactionId ) throws StorageException
    {
        DAOFactory daoFactory = getInstance( ).getDAOFactoryForStorageId( storageId );
        return daoFactory.getDAOForTypeMappingInTransaction( typeMapping.getConfigurationName( ), transactionId );
    }

    public static BaseDAO getDAOForStorageIdAndTransaction( String storageId,
                                                            String typeMapping,
                                                            String transactionId ) throws StorageException
    {
        DAOFactory daoFactory = getInstance( ).getDAOFactoryForStorageId( storageId );
        return daoFactory.getDAOForTypeMappingInTransaction( typeMapping, transactionId );
    }

    /**
     * @return a copy of the activeTransactions
     */
    protected static Map<String, Long> getActiveTransactions( )
    {
        Map<String, Long> activeTransactionCopy;
        // Copying under a lock gives the caller a snapshot it can iterate while transactions keep
        // starting and ending.
        synchronized ( activeTransactions )
        {
            activeTransactionCopy = new HashMap<String, Long>( activeTransactions );
        }
        return activeTransactionCopy;
    }

    public static void startTransaction( String transactionId ) throws StorageException
    {
        log.info( "Starting storage transaction: {}", transactionId );
        // Registered before any factory is told, so commit or rollback can find the transaction
        // even if a factory fails to start it here. That failure propagates to the caller and the
        // remaining factories are not started.
        activeTransactions.put( transactionId, System.currentTimeMillis( ) );
        for ( DAOFactory factory : getInstance( ).mappedDAOFactories.values( ) )
        {
            factory.startTransaction( transactionId );
        }
        
        // Thread-local bookkeeping is updated only after every factory has started the
        // transaction.
        LocalThreadTransaction.handleStartTransaction( transactionId );
    }

    public static void commitTransaction( String transactionId ) throws StorageException
    {
        log.info( "Committing storage transaction: {}", transactionId );
        // Removal happens before any factory commits. The transaction is no longer active even if
        // the commit then fails, and a repeated commit for the same id reaches the else branch.
        boolean activeTransaction = removeActiveTransaction( transactionId );

        if ( activeTransaction )
        {
            for ( DAOFactory factory : getInstance( ).mappedDAOFactories.values( ) )
            {
                try
                {
                    // Factories commit one at a time. At the first failure no further factory is
                    // committed, doRollback calls rollback on every factory (including those that
                    // already committed), and the caller receives a StorageException.
                    factory.commitTransaction( transactionId );
                }
                catch ( Throwable x )
                {
                    log.info( "Commit failed", x.getMessage( ) );
                    doRollback( transactionId );
                    throw new StorageException( "Commit failed for transaction " +
                                                transactionId +
                                                " because of " +
                                                x.getMessage( ), x );
                }
            }

            // Cache entries collected during the transaction are evicted only after every factory
            // committed. On the failure path above they stay in the delayed map.
            invalidateCache( transactionId );
            LocalThreadTransaction.handleCommitRollbackTransaction( transactionId );
        }
        else
        {
            // Unlike rollbackTransaction, which only logs, a commit of an unknown or already
            // finished transaction is an error.
            throw new StorageException( String.format( "There was no longer an active transaction for: %s",
                                                       transactionId ) );
        }
    }

    private static void invalidateCache( String transactionId )
    {
        Map<String, List<Serializable>> delayedCacheForTransaction = null;
        // The pending entries are detached under the lock, and the cache calls run outside it so
        // they don't block other transactions registering invalidations.
        synchronized ( getInstance( ).delayedCacheInvalidation )
        {
            delayedCacheForTransaction = getInstance( ).delayedCacheInvalidation.remove( transactionId );
        }

        if ( delayedCacheForTransaction != null )
        {
            for ( String cacheRegion : delayedCacheForTransaction.keySet( ) )
            {
                Cache cache = CacheFactory.getInstance( ).getCache( cacheRegion );

                for ( Serializable key : delayedCacheForTransaction.get( cacheRegion ) )
                {
                    // The string key "flush" is a marker that clears the whole region instead of
                    // removing one entry. Any other key, including other strings, removes just
                    // that entry. Keys are applied in the order they were added.
                    if ( key instanceof String && "flush".equals( ( String ) key ) )
                    {
                        cache.flush( );
                    }
                    else
                    {
                        cache.remove( key );
                    }
                }
            }
        }
    }

    /**
     * Lazily creates the per-transaction and per-region containers. The same key may be added many
     * times; duplicates simply cause repeated removals at commit.
     */
    public static void addDelayedCacheInvalidation( String transactionId, String cacheRegion, Serializable key )
    {
        Map<String, Map<String, List<Serializable>>> delayedCache = getInstance( ).delayedCacheInvalidation;

        synchronized ( delayedCache )
        {
            if ( !delayedCache.containsKey( transactionId ) )
            {
                delayedCache.put( transactionId, new HashMap<String, List<Serializable>>( ) );
            }

            if ( !delayedCache.get( transactionId ).containsKey( cacheRegion ) )
            {
                delayedCache.get( transactionId ).put( cacheRegion, new ArrayList<Serializable>( ) );
            }

            delayedCache.get( transactionId ).get( cacheRegion ).add( key );
        }
    }

    /**
     * Rolls back each DAO factory associated with a request for this transaction.
     * Called when an exception happens during a commit
     * or when a rollback of the transaction is requested.
     * @param transactionId
     */
    private static void doRollback( String transactionId )
    {
        for ( DAOFactory factory : getInstance( ).mappedDAOFactories.values( ) )
        {
            try
            {
                // Each factory is attempted even if an earlier one fails. Errors are only logged,
                // so a rollback never throws to its caller.
                factory.rollbackTransaction( transactionId );
            }
            catch ( StorageException x )
            {
                log.error( "Unable to rollback the transaction for: " + transactionId, x );
            }
            catch ( Throwable x )
            {
                log.error( "Unknown error rolling back transaction: {} with message: {}",
                           transactionId,
                           x.getMessage( ) );
            }
        }
    }

    private static void doRollbackTimedOutTransaction( String transactionId )
    {
        for ( DAOFactory factory : getInstance( ).mappedDAOFactories.values( ) )
        {
            try
            {
                // Factories that implement TimeoutAwareDAOFactory get the dedicated timed-out
                // rollback. All others receive a normal rollback.
                if ( factory instanceof TimeoutAwareDAOFactory )
                {
                    TimeoutAwareDAOFactory timeoutAwareDAOFactory = ( TimeoutAwareDAOFactory ) factory;
                    timeoutAwareDAOFactory.rollbackTimedOutTransaction( transactionId );
                }
                else
                {
                    factory.rollbackTransaction( transactionId );
                }
            }
            catch ( StorageException x )
            {
                log.error( "Unable to rollback the timed out transaction for: " + transactionId, x );
            }
            catch ( Throwable x )
            {
                log.error( "Unknown error rolling back timed out transaction: {} with message: {}",
                           transactionId,
                           x.getMessage( ) );
            }
        }
    }

    /**
     * Removing the entry first means a timeout racing a commit or rollback lets only one of them
     * act. The loser finds no entry and only logs.
     */
    public static void rollbackTimedOutTransaction( String transactionId )
    {
        boolean activeTransaction = removeActiveTransaction( transactionId );
        log.info( "Rolling back timed out storage transaction: {}", transactionId );

        if ( activeTransaction )
        {
            doRollbackTimedOutTransaction( transactionId );
        }
        else
        {
            log.info( "Transaction: {} was no longer or active or already rolled back", transactionId );
        }
    }

    public static void rollbackTransaction( String transactionId )
    {
        // An unknown or already finished id is tolerated and only logged.
        boolean activeTransaction = removeActiveTransaction( transactionId );
        log.info( "Rolling back storage transaction: {}", transactionId );

        if ( activeTransaction )
        {
            doRollback( transactionId );
            // Thread-local cleanup only happens for a transaction that was still active.
            LocalThreadTransaction.handleCommitRollbackTransaction( transactionId );
        }
        else
        {
            log.info( "Transaction: {} was no longer or active or already rolled back", transactionId );
        }
    }

    private static boolean removeActiveTransaction( String transactionId )
    {
        // The result of Map.remove tells whether this call ended the transaction: non-null means
        // it was still registered.
        boolean activeTransaction = activeTransactions.remove( transactionId ) != null;
        return activeTransaction;
    }

    /**
     * Creates a new data access object based on the provided parameters.
     * 
     * @param daoProperties DAOProperties of the publication requesting the DAO.
     * @return Gets the new DAO.
     * @throws StorageException
     */
    private static BaseDAO getOriginalDAO( DAOProperties daoProperties, String transactionId ) throws StorageException
    {
        // Times only the factory lookup and DAO creation, which shows up in the timer report as
        // "Original DAO Loading".
        ActionTimer actionTimer = actionTimerFactory.createTimer( );
        actionTimer.startAction( "Original DAO Loading" );

        // If the resolved storage id has no factory, the default storage factory is used, or a
        // StorageException is thrown.
        DAOFactory daoFactory = getInstance( ).getDAOFactoryForStorageId( daoProperties.getStorageId( ) );

        BaseDAO baseDAO = null;
        if ( transactionId != null )
        {
            baseDAO = daoFactory.getDAOForTypeMappingInTransaction( daoProperties.getTypeMapping( ), transactionId );
        }
        else
        {
            baseDAO = daoFactory.getDAOForTypeMapping( daoProperties.getTypeMapping( ) );
        }

        actionTimer.stopAndReportAction( "Original DAO Loading" );

        return baseDAO;
    }

    /**
     * Each wrapper receives the previous wrapper's output, so the first configured factory wraps
     * innermost and the last one is the outermost layer returned.
     */
    private BaseDAO runWrappers( BaseDAO baseDAO, DAOProperties properties ) throws StorageException
    {
        BaseDAO wrappedDAO = baseDAO;
        try
        {
            List<WrapperFactory> wrapperFactories = artifacts.getWrapperFactories( );
            log.debug( "Wrapping DAO's, currently {} wrappers installed", wrapperFactories.size( ) );
            for ( WrapperFactory wrapperFactory : wrapperFactories )
            {
                wrappedDAO = wrapperFactory.wrapDAO( wrappedDAO, properties );
            }
        }
        catch ( ConfigurationException e )
        {
            // On a ConfigurationException the DAO is returned as wrapped so far, possibly
            // unwrapped, instead of failing the request.
            log.error( "Unable to load wrapper factory", e );
        }

        return wrappedDAO;
    }

    /**
     * Returns a cached DAO object for the requested type and publication. If a cached DAO object is found outside a
     * transaction, it is returned; else a new DAO object is obtained from the current dao factory and wrapped in its
     * configured caching DAO, if any.
     * 
     * @param daoProperties DAOProperties of the publication requesting the DAO.
     * @return the requested DAO.
     * @throws StorageException
     * @throws ConfigurationException
     */
    private static BaseDAO getCachedDAO( DAOProperties daoProperties, String transactionId )
            throws StorageException,
                ConfigurationException
    {
        ActionTimer actionTimer = actionTimerFactory.createTimer( );
        actionTimer.startAction( "Caching DAO Retrieval" );

        // This key comes from DAOProperties and differs from the "loaded-" key used by getDAO, so
        // both kinds of entry live side by side in cachingDAOs.
        String cachingDAOKey = daoProperties.generateCachingKey( );
        BaseDAO storageDAO;
        if ( getInstance( ).cachingDAOs.containsKey( cachingDAOKey ) && transactionId == null )
        {
            storageDAO = getInstance( ).cachingDAOs.get( cachingDAOKey );
        }
        else
        {
            // A transaction, or a miss in the cache, always creates a fresh DAO from the factory
            // first; the caching DAO, if any, is built around it.
            storageDAO = getOriginalDAO( daoProperties, transactionId );

            // Caching classes are keyed by the type mapping name as resolved in the properties,
            // not by publication.
            Map<String, String> cachingDAOClasses = getInstance( ).getContext( ).getCachingClasses( );

            // Look for a caching DAO class; if none is configured return the uncached DAO
            if ( cachingDAOClasses.containsKey( daoProperties.getTypeMapping( ) ) )
            {
                String cachingDAOClass = cachingDAOClasses.get( daoProperties.getTypeMapping( ) );
                try
                {
                    // Instantiates the configured class reflectively, expecting a CachedBaseDAO
                    // subtype that is built around the given DAO.
                    BaseDAO cachedDAO =
                            ( BaseDAO ) ReflectionUtil.loadClassInstanceWithType( cachingDAOClass,
                                                                                  CachedBaseDAO.class,
                                                                                  BaseDAO.class,
                                                                                  storageDAO );
                    // Only non-transactional caching DAOs are memoized, because a transactional
                    // one is tied to its transaction id.
                    if ( transactionId == null )
                    {
                        getInstance( ).cachingDAOs.put( cachingDAOKey, cachedDAO );
                    }
                    storageDAO = cachedDAO;
                }
                catch ( TelmerexReflectionException ex )
                {
                    log.error( "Error while caching DAO, returning uncached.", ex );
                    log.debug( "Storing non cached DAO into caching map as there was an exception instantiating the cached version of the DAO" );

                    // When the caching class cannot be built, the plain DAO is memoized instead,
                    // so later requests reuse it without retrying the reflection.
                    if ( transactionId == null )
                    {
                        getInstance( ).cachingDAOs.put( cachingDAOKey, storageDAO );
                    }
                }
            }
            else
            {
                log.info( "While loading caching DAO, no configuration found, returning uncached." );
                log.debug( "Storing non cached DAO into caching map as there is no configuration present for the cached version of the DAO" );

                if ( transactionId == null )
                {
                    getInstance( ).cachingDAOs.put( cachingDAOKey, storageDAO );
                }
            }
        }

        actionTimer.stopAndReportAction( "Caching DAO Retrieval" );

        return storageDAO;
    }

    private DAOProperties getDAOProperties( int publicationId, String typeMapping, String itemExtension )
            throws ConfigurationException
    {
        // For publication 5, mapping "Page" and extension "php" the key is "5:Page:php"; a null
        // extension gives "5:Page:null".
        String propertyCacheKey = publicationId + ":" + typeMapping + ":" + itemExtension;
        if ( cachedProperties.containsKey( propertyCacheKey ) )
        {
            return cachedProperties.get( propertyCacheKey );
        }

        DAOProperties daoProperties = new DAOProperties( publicationId, typeMapping );

        // Start from the default type mapping; more specific mappings below override it
        TypeMapping defaultMapping = typeMappings.get( "default" );
        daoProperties.setStorageId( defaultMapping.getStorageId( ) );
        daoProperties.setCached( defaultMapping.isCached( ) );
        log.debug( "Default storage provider has caching set to: " + daoProperties.isCached( ) );

        // Checked from least to most specific, so the last match wins. For publication 5, "Page"
        // and "php" the keys are "page", "page_php", "default_pub5", "page_pub5" and
        // "page_pub5_php". With no extension the second and last keys end in "_null".
        checkTypeMapping( typeMapping, daoProperties );
        checkTypeMapping( typeMapping + "_" + itemExtension, daoProperties );

        checkTypeMapping( "default_pub" + publicationId, daoProperties );
        checkTypeMapping( typeMapping + "_pub" + publicationId, daoProperties );
        checkTypeMapping( typeMapping + "_pub" + publicationId + "_" + itemExtension, daoProperties );

        // The type mappings can only keep caching on if the global object cache is enabled. A
        // missing Enabled attribute counts as false, which turns caching off.
        if ( daoProperties.isCached( ) )
        {
            boolean globalCacheEnabled =
                    ConfigurationHelper.getBooleanValue( configuration,
                                                         "/Configuration/Global/ObjectCache/@Enabled",
                                                         false );

            log.debug( "Requesting Cached DAO: " +
                       typeMapping +
                       ", checking Global cache is " +
                       globalCacheEnabled );
            daoProperties.setCached( globalCacheEnabled );
        }

        // The result is stored after the global cache check, so that decision is fixed until the
        // next configure rebuilds the map.
        cachedProperties.put( propertyCacheKey, daoProperties );

        log.debug( "Loaded following dao Properties[" +
                   daoProperties.toString( ) +
                   "] for publication/typeMapping/itemExtension: " +
                   publicationId +
                   " / " +
                   typeMapping +
                   " / " +
                   itemExtension );

        return daoProperties;
    }

    private void checkTypeMapping( String key, DAOProperties properties )
    {
        // Lookups are lower-cased, so mapping keys must be stored in lower case to match.
        TypeMapping specificItemMapping = typeMappings.get( key.toLowerCase( ) );
        if ( specificItemMapping != null )
        {
            // A mapping without a storage id leaves the storage id and item extension untouched,
            // but its caching flag still overrides the earlier one.
            if ( StringUtils.isNotEmpty( specificItemMapping.getStorageId( ) ) )
            {
                properties.setStorageId( specificItemMapping.getStorageId( ) );
                properties.setItemExtension( specificItemMapping.getItemExtension( ) );
            }

            properties.setCached( specificItemMapping.isCached( ) );
        }
    }

    protected DAOFactory getDAOFactoryForStorageId( String storageId ) throws StorageException
    {
        if ( mappedDAOFactories.containsKey( storageId ) )
        {
            return mappedDAOFactories.get( storageId );
        }

        // Falls back to defaultStorage, which configure only sets without a valid license.
        if ( mappedDAOFactories.containsKey( defaultStorage ) )
        {
            return mappedDAOFactories.get( defaultStorage );
        }

        String message =
                String.format( "No Data Access Object Factory for %s. %s",
                               storageId,
                               " Check if the default file system is properly defined and ItemTypes defaultStorageId is correct." );

        // Without a valid license the generic message is replaced, because the likely cause is a
        // mapping to a storage that the unlicensed setup did not register.
        if ( !isProductEnabled( ) )
        {
            message =
                      "License is not valid or expired, the requested DAO was mapped to non-filesystem binding and could not be loaded.";
            log.warn( message );
        }
        throw new StorageException( message );

    }

    public static Configuration getConfiguration( )
    {
        // Returns whatever the base service holds as the current instance's configuration; it may
        // trigger creation of the singleton.
        return getInstance( ).getServiceConfiguration( );
    }

    protected Configuration loadConfiguration( ) throws ConfigurationException
    {
        try
        {
            // Sets the inherited configuration field. On failure only the message is logged and
            // the previous value, possibly null, is returned.
            configuration = new StorageConfigurationLoader( ).getConfiguration( );
        }
        catch ( ConfigurationException e )
        {
            log.error( "Unable to load storage layer configuration file", e.getMessage( ) );
        }
        return configuration;
    }

    protected synchronized void flushInstance( )
    {
        // Each factory is shut down before the references are dropped. If one shutdown throws, the
        // rest of the teardown does not run.
        for ( DAOFactory daoFactory : mappedDAOFactories.values( ) )
        {
            log.info( "Shutting down DAO Factory of type: " + daoFactory.getClass( ) );
            daoFactory.shutdownFactory( );
        }

        log.info( "Stopping transaction monitor" );
        // Assumes configure has run; on an instance that was never configured transactionMonitor
        // is still null here.
        transactionMonitor.stop( );
        transactionMonitor = null;

        log.info( "Releasing Storage Application context" );
        try
        {
            ( ( AbstractApplicationContext ) artifacts.getApplicationContext( ) ).close( );
        }
        catch ( ConfigurationException x )
        {
            log.debug( "Unable to cleanly shutdown spring context, was not fully initialized" );
        }

        // The artifacts are cleared only after the Spring context is closed, since the context is
        // read from them.
        artifacts.clear( );
        artifacts = null;
        cachingDAOs = null;
        typeMappings = null;
        mappedDAOFactories = null;
        cachedProperties = null;

        // The license trackers are inherited from the base service and may not exist, hence the
        // null checks.
        if ( licenseFileTracker != null )
            licenseFileTracker.stop( );
        if ( licenseTimeTracker != null )
            licenseTimeTracker.stop( );

        // Clearing the singleton last means the next getInstance call builds and then requires
        // configuring a new factory.
        instance = null;
    }

    public static void closeStorageManagerFactory( )
    {
        log.info( "Shutting down StorageManager" );
        // Checks the field directly so closing does not create an instance just to tear it down.
        if ( instance != null )
            getInstance( ).flushInstance( );
    }

    protected String getConfigFileName( )
    {
        return CONFIG_FILE_NAME;
    }

    protected String getConfigSchemaName( )
    {
        return CONFIG_SCHEMA_NAME;
    }

    public URL getManifestURL( )
    {
        // Resolved on the classpath of this class's loader; returns null when the resource is
        // absent.
        return StorageManagerFactory.class.getClassLoader( ).getResource( MANIFEST_LOCATION );
    }

    protected Logger getLogger( )
    {
        return log;
    }

    /**
     * The license product name is distinct from the display name returned by getProductName.
     */
    public String getLicenseProductName( )
    {
        return LICENSE_PRODUCT_NAME;
    }

    public String getProductName( )
    {
        return PRODUCT_NAME;
    }
}
