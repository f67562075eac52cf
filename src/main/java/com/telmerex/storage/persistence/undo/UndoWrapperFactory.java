/*
 * Wraps storage DAOs in javassist proxies that route every call through UndoProxyMethodHandler,
 * once the undo wrapper's own storage has been set up from configuration. Spring runs configure
 * after injection: it reads the UndoWrapper element, registers its Storage under UNDO_STORAGE_ID,
 * optionally schedules periodic cleanup, and sets isConfigured. wrapDAO wraps only when
 * isConfigured is set, UndoChecker reports undo enabled, the DAO passes checkDAOSupported and it
 * does not belong to the undo storage. Otherwise it returns the DAO unchanged. The supported
 * interfaces come from ServiceLoader providers of UndoDAOProvider and are cached in a static field
 * on first request.
 */
package com.telmerex.storage.persistence.undo;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.storage.DAOProperties;
import com.telmerex.storage.configuration.StorageFactoryConfigurationLoader;
import com.telmerex.storage.configuration.StorageResourceConfigurationLoader;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.WrappableDAO;
import com.telmerex.storage.dao.undo.UndoDAOProvider;
import com.telmerex.storage.persistence.undo.methodhandlers.UndoProxyMethodHandler;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.undo.UndoServiceFactory;
import com.telmerex.storage.undo.util.UndoChecker;
import com.telmerex.storage.util.SpringContextDynamicConfigurer;
import com.telmerex.storage.wrapper.WrapperFactory;
import com.telmerex.util.ArrayUtils;
import com.telmerex.util.TimeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * 
 * This is the creational part of wrapper. Here we will have all the mechanism to instantiate the client DAO
 * and the wrapping class. (Reflection magic)
 */
@Component("UndoWrapper")
public class UndoWrapperFactory extends WrapperFactory
{
    // The logger is private and final, has the same name as the current class.
    private static final Logger LOG = LoggerFactory.getLogger(UndoWrapperFactory.class);

    /**
     * Static cache shared by all instances: null until the first getSupportedInterface call, then
     * holds the loaded array.
     */
    private static Class<?>[] SUPPORTED_INTERFACES = null;

    @Autowired
    private ApplicationContext ctx;

    // Cleanup task scheduler which takes care of scheduling the task to clean
    @Autowired
    private UndoCleanupTaskScheduler undoCleanupTaskScheduler;

    @Autowired
    private StorageResourceConfigurationLoader configurationLoader;

    @Autowired
    private StorageFactoryConfigurationLoader storageFactoryConfigurationLoader;

    /**
     * Set only by configure, and only when a Storage element exists under the wrapper
     * configuration; while false, wrapDAO returns every DAO unwrapped.
     */
    private boolean isConfigured = false;

    /** ID of the undo database */
    public static final String UNDO_STORAGE_ID = "internal_cd_undo_db";

    // Constants for configuration file
    private static final String UNDO_WRAPPER_XPATH = "/Configuration/Global/Storages/Wrappers/Wrapper[@Name='UndoWrapper']";
    /**
     * Names of settings read from the wrapper configuration element, next to its Storage child.
     */
    private static final String CFG_PRUNE_PERIOD = "PrunePeriod";
    private static final String CFG_PURGE_INTERVAL = "PurgeInterval";
    private static final String CFG_CLEANUP_ENABLED = "CleanupEnabled";

    /**
     * Used when PrunePeriod is missing or outside 1..10000, which the warning describes as days.
     */
    private static final int DEFAULT_PRUNE_PERIOD = 7;
    /**
     * Parsed by TimeUtils.convertTimeToMs; also the fallback when the configured string converts
     * to -1.
     */
    private static final String DEFAULT_PURGE_INTERVAL = "24h"; // 24 hours default

    // Prefix for undo cleanup thread
    private static final String UNDO_CLEANUP_THREAD_PREFIX = "UndoCleanup";

    public UndoWrapperFactory()
    {
        // Runs at construction, before any field injection, so it relies only on the static
        // UndoServiceFactory.
        LocalThreadTransaction.addStorageTransactionObserver(UndoServiceFactory.getUndoService());
    }

    @PostConstruct
    public void configure() throws ConfigurationException
    {
        Configuration configuration = configurationLoader.getConfiguration();

        Configuration wrapperConfig = ConfigurationHelper.getConfiguration(configuration, UNDO_WRAPPER_XPATH);

        // Null when no UndoWrapper element exists; the whole block is then skipped and the wrapper
        // stays unconfigured.
        Configuration wrapperStorageConfig = wrapperConfig != null ? ConfigurationHelper.getConfiguration(wrapperConfig, "Storage") : null;

        if (wrapperStorageConfig != null)
        {

            // Forces the id regardless of configuration, so the storage is reachable as
            // UNDO_STORAGE_ID and wrapDAO can recognise and skip its DAOs.
            wrapperStorageConfig.setAttribute("Id", UNDO_STORAGE_ID);

            // The datasource is registered in the Spring context first, then the same element is
            // passed on as a storage configuration.
            SpringContextDynamicConfigurer.configureDatasource(ctx, wrapperStorageConfig);

            storageFactoryConfigurationLoader.configureStorage(wrapperStorageConfig, null);

            // Start cleanup task
            boolean cleanupEnabled = ConfigurationHelper.getBooleanValue(wrapperConfig, CFG_CLEANUP_ENABLED, true);

            // CleanupEnabled defaults to true, so cleanup is scheduled unless explicitly turned
            // off.
            if (cleanupEnabled)
            {
                // Prepare cleanup task
                int prunePeriod = ConfigurationHelper.getIntValue(wrapperConfig, CFG_PRUNE_PERIOD, DEFAULT_PRUNE_PERIOD);
                // Example: 0 or 20000 is logged and replaced by 7; 30 is kept.
                if (prunePeriod <= 0 || prunePeriod > 10000)
                {
                    LOG.warn("Invalid prune period: {}. PrunePeriod must be between 1 and 10000 (days). " + "Setting default prune period: {}", prunePeriod, DEFAULT_PRUNE_PERIOD);
                    prunePeriod = DEFAULT_PRUNE_PERIOD;
                }
                String purgeIntervalString = ConfigurationHelper.getStringValue(wrapperConfig, CFG_PURGE_INTERVAL, DEFAULT_PURGE_INTERVAL);
                long purgeInterval = TimeUtils.convertTimeToMs(purgeIntervalString);

                // The check treats -1 as an unparsable interval, for example a string without a
                // recognised unit.
                if (purgeInterval == -1)
                {
                    LOG.warn("Invalid purge interval: {}. PurgeInterval should be in seconds or min or hours. " + "Setting default purge interval: {}", purgeIntervalString, DEFAULT_PURGE_INTERVAL);
                    purgeInterval = TimeUtils.convertTimeToMs(DEFAULT_PURGE_INTERVAL);
                }

                // Interval is passed in milliseconds and the prune period as the validated
                // integer.
                undoCleanupTaskScheduler.scheduleUndoCleanupTask(purgeInterval, prunePeriod);

            }
            else
            {
                LOG.info("Undo cleanup is disabled");
            }

            // Set whether or not cleanup was scheduled; only a present Storage element matters.
            isConfigured = true;
        }
    }

    public boolean isWrapperConfigured()
    {
        return isConfigured;
    }

    public BaseDAO wrapDAO(BaseDAO wrappableDAO, DAOProperties properties) throws StorageException
    {
        LOG.debug("Running Undo Wrapping mechanism");
        BaseDAO wrappedDAO = wrappableDAO;
        // The storage-id match ignores case, so DAOs of the undo storage itself are never proxied
        // and writes into undo storage are not recorded again.
        if (!isUndoProperlyConfigured() || !checkDAOSupported(wrappableDAO) || properties.getStorageId().equalsIgnoreCase(UNDO_STORAGE_ID))
        {
            LOG.debug("Wrapping of UndoDAO: {} is skipped for storageId: {}", wrappableDAO.getTypeMapping(), wrappableDAO.getStorageId());
            return wrappedDAO;
        }
        else
        {
            ProxyFactory pf = new ProxyFactory();
            // For an object that is already a proxy, the interfaces are taken from the class of
            // the object its getWrapped returns, plus WrappableDAO.
            if (wrappableDAO instanceof ProxyObject)
            {
                pf.setInterfaces((Class[]) ArrayUtils.concat(((Object) ((WrappableDAO) wrappableDAO).getWrapped()).getClass().getInterfaces(), new Class[] { WrappableDAO.class }));
            }
            else
            {
                pf.setInterfaces((Class[]) ArrayUtils.concat(wrappableDAO.getClass().getInterfaces(), new Class[] { WrappableDAO.class }));
            }

            // The generated class implements only the listed interfaces, so callers can reach only
            // interface methods on the result.
            Class wrappingClass = pf.createClass();

            // The handler keeps the DAO that was passed in and receives each call made on the
            // proxy.
            MethodHandler mh = new UndoProxyMethodHandler(wrappableDAO);

            try
            {
                // If instantiation fails, the error is logged and wrappedDAO still holds the
                // original, so the caller silently gets an unwrapped DAO.
                wrappedDAO = (BaseDAO) wrappingClass.newInstance();
                ((ProxyObject) wrappedDAO).setHandler(mh);
            }
            catch (IllegalAccessException e)
            {
                LOG.error("Unable to instantiate wrapping layer", e);
            }
            catch (InstantiationException e)
            {
                LOG.error("Unable to instantiate wrapping layer", e);
            }
        }

        return wrappedDAO;
    }

    /**
     * Check if the wrapper is configured and undo is enabled
     * 
     * @return true if the wrapper is configured and undo is enabled
     */
    private Boolean isUndoProperlyConfigured()
    {
        // Both conditions are needed: configuration done at startup and the runtime undo switch
        // checked on each call.
        return (isConfigured && UndoChecker.isUndoEnabled());
    }

    public Class<?>[] getSupportedInterface()
    {
        // Filled lazily on the first call; later calls return the same array.
        if (SUPPORTED_INTERFACES == null)
        {
            SUPPORTED_INTERFACES = loadSupportedInterfaces();
        }
        return SUPPORTED_INTERFACES;
    }

    /**
     * Retrieve interfaces supported by this wrapper.
     * 
     * @return {@link Class<?>[]} array of supported interfaces
     */
    private static Class<?>[] loadSupportedInterfaces()
    {
        LOG.info("Loading DAO's configured to be Undo-Enabled.");
        List<Class<?>> supportedInterfaces = new ArrayList<Class<?>>();

        // Providers are discovered from service registrations on the classpath; providers
        // returning null are skipped and duplicate interfaces are not removed.
        for (UndoDAOProvider undoDAOProvider : ServiceLoader.load(UndoDAOProvider.class))
        {
            LOG.info("Found provider of Undo-Enabled DAO's: {}", undoDAOProvider.getClass());

            Class<?>[] interfaces = undoDAOProvider.getSupportedInterfaces();
            if (interfaces != null)
            {
                for (Class<?> supportedInterface : interfaces)
                {
                    LOG.info("Found Undo-Enabled DAO: {}", supportedInterface);
                    supportedInterfaces.add(supportedInterface);
                }
            }
        }
        // Returns an empty array when no provider is found.
        return supportedInterfaces.toArray(new Class<?>[supportedInterfaces.size()]);
    }
}
