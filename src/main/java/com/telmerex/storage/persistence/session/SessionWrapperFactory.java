/*
 * Wraps supported storage DAOs in javassist proxies whose calls pass through a session method
 * handler, and sets up the separate storage that session data lives in. At startup, configure
 * reads the SessionWrapper node. When that node is present, it takes the node's Storage child or
 * builds an in-memory HSQLDB storage, registers a data source and a storage factory for it under
 * SESSION_STORAGE_ID, and configures the session manager. wrapDAO then proxies each supported DAO
 * that does not itself belong to that storage. The static cleanupSessionData removes an expired
 * session's rows from the session storage, using DAOs looked up by the same storage id.
 */
package com.telmerex.storage.persistence.session;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.querying.generators.dao.QueryDAO;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.storage.DAOProperties;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.configuration.StorageFactoryConfigurationLoader;
import com.telmerex.storage.configuration.StorageResourceConfigurationLoader;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.BinaryContentDAO;
import com.telmerex.storage.dao.BinaryVariantDAO;
import com.telmerex.storage.dao.ComponentPresentationDAO;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.LinkInfoDAO;
import com.telmerex.storage.dao.PageDAO;
import com.telmerex.storage.dao.PublicationDAO;
import com.telmerex.storage.dao.ReferenceEntryDAO;
import com.telmerex.storage.dao.SchemaDAO;
import com.telmerex.storage.dao.WrappableDAO;
import com.telmerex.storage.dao.XSLTDAO;
import com.telmerex.storage.model.session.PreviewSession;
import com.telmerex.storage.persistence.JPABaseDAO;
import com.telmerex.storage.persistence.session.methodhandlers.SessionProxyMethodHandler;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.storage.util.SpringContextDynamicConfigurer;
import com.telmerex.storage.wrapper.WrapperFactory;
import com.telmerex.util.ArrayUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
 * A DAO wrapper that wraps supported DAOs in a session-aware proxy.
 */
@Component("SessionWrapper")
public class SessionWrapperFactory extends WrapperFactory
{
    private static final Logger LOG = LoggerFactory.getLogger(SessionWrapperFactory.class);
    /**
     * Selects the wrapper node; when the configuration has no such node, wrapperConfig stays null
     * and the wrapper counts as unconfigured.
     */
    private static final String XPATH_FOR_WRAPPER = "/Configuration/Global/Storages/Wrappers/Wrapper[@Name='SessionWrapper']";

    /**
     * Null until configure finds the wrapper node; isWrapperConfigured reads it, and it is passed
     * whole to the session manager.
     */
    private Configuration wrapperConfig;

    /**
     * Returned by getSupportedInterface as the DAO interfaces this wrapper offers to wrap.
     */
    private static Class[] supportedInterfaces = new Class[]
            {
                    ItemDAO.class,
                    BinaryContentDAO.class,
                    QueryDAO.class,
                    BinaryVariantDAO.class,
                    ComponentPresentationDAO.class,
                    ComponentPresentationMetaDAO.class,
                    LinkInfoDAO.class,
                    PageDAO.class,
                    PublicationDAO.class,
                    ReferenceEntryDAO.class,
                    SchemaDAO.class,
                    XSLTDAO.class
            };

    @Autowired
    private ApplicationContext ctx;

    @Autowired
    private StorageResourceConfigurationLoader configurationLoader;

    @Autowired
    private StorageFactoryConfigurationLoader storageFactoryConfigurationLoader;

    /**
     * Storage id of the session store: configure forces it onto whichever storage node is used,
     * wrapDAO skips DAOs of this storage, and the cleanup methods look DAOs up by it.
     */
    public static final String SESSION_STORAGE_ID = "internal_cd_session_db";

    private static final String DIALECT = "HSQLDB";

    /**
     * Runs once after Spring injects the fields above. The data source is registered in the Spring
     * context before the storage factory is configured from the same node, and the session manager
     * is configured last with the whole wrapper node.
     */
    @PostConstruct
    public void configure() throws ConfigurationException
    {
        Configuration configuration = configurationLoader.getConfiguration();
        wrapperConfig = ConfigurationHelper.getConfiguration(configurationLoader.getConfiguration(), XPATH_FOR_WRAPPER);
        if (isWrapperConfigured())
        {
            Configuration wrapperStorageConfig = ConfigurationHelper.getConfiguration(wrapperConfig, "Storage");
            Configuration sessionStoreConfig;
            if (wrapperStorageConfig == null)
            {
                sessionStoreConfig = configureInMemoryDS();
            }
            else
            {
                // A configured Storage child keeps its own settings, but its Id is overwritten so
                // that lookups by SESSION_STORAGE_ID find it.
                wrapperStorageConfig.setAttribute("Id", SESSION_STORAGE_ID);
                sessionStoreConfig = wrapperStorageConfig;
            }
            SpringContextDynamicConfigurer.configureDatasource(ctx, sessionStoreConfig);
            registerUndoDaoFactory(sessionStoreConfig);

            SessionManagerFactory.getSessionManager().configure(wrapperConfig);
        }
    }

    public boolean isWrapperConfigured()
    {
        return wrapperConfig != null;
    }

    private void registerUndoDaoFactory(Configuration wrapperStorageConfig) throws ConfigurationException
    {
        storageFactoryConfigurationLoader.configureStorage(wrapperStorageConfig, null);
    }

    /**
     * Returns the given DAO unchanged when it is unsupported, when it belongs to the session
     * storage, or when the proxy cannot be instantiated, in which case the failure is only logged.
     * Otherwise it returns a new proxy that implements the DAO's interfaces plus WrappableDAO and
     * sends every call to a SessionProxyMethodHandler holding the original DAO.
     */
    @Override
    public BaseDAO wrapDAO(BaseDAO wrappableDAO, DAOProperties properties) throws StorageException
    {
        LOG.info("Running Session Wrapping mechanism");
        BaseDAO wrappedDAO = wrappableDAO;

        BaseDAO baseDAO = wrappableDAO;
        // The storage id is compared case-insensitively, so DAOs of the session store under any
        // casing of its id stay out of session wrapping.
        if (checkDAOSupported(baseDAO) && !properties.getStorageId().equalsIgnoreCase(SESSION_STORAGE_ID))
        {
            ProxyFactory pf = new ProxyFactory();
            // A DAO that is already a javassist proxy, such as one made by another wrapper, is
            // read through getWrapped, so the interface list comes from the underlying DAO class
            // rather than the proxy class; the cast requires such proxies to implement
            // WrappableDAO.
            if (wrappableDAO instanceof ProxyObject)
            {
                pf.setInterfaces((Class[])
                        ArrayUtils.concat(((Object) ((WrappableDAO) wrappableDAO).getWrapped()).getClass().getInterfaces(), new Class[]{WrappableDAO.class}
                        ));
            } else
            {
                pf.setInterfaces((Class[]) ArrayUtils.concat(((Object) wrappableDAO).getClass().getInterfaces(), new Class[]{WrappableDAO.class}));
            }

            // A new proxy class is generated from the interface list on each call; the handler
            // keeps the DAO as passed in, which may itself be a proxy.
            Class wrappingClass = pf.createClass();
            MethodHandler mh = new SessionProxyMethodHandler(wrappableDAO);
            try
            {
                wrappedDAO = (BaseDAO) wrappingClass.newInstance();
                ((ProxyObject) wrappedDAO).setHandler(mh);
            }
            catch (IllegalAccessException | InstantiationException e)
            {
                LOG.error("Unable to instantiate wrapping layer", e);
            }
        }
        else
        {
            LOG.debug("Wrapping of SessionDAO: {} is skipped for storageId: {}", wrappableDAO.getTypeMapping(), wrappableDAO.getStorageId());
        }
        return wrappedDAO;
    }

    @Override
    public Class[] getSupportedInterface()
    {
        return supportedInterfaces;
    }

    /**
     * Looks up the expired session's publication ids, then deletes session-store rows for those
     * publications. Content, presentations, binaries and link info go by bulk delete, page,
     * template, component and binary metadata by per-item removes through the item DAO, and binary
     * variants by a bulk delete per publication. A StorageException is logged and rethrown wrapped
     * with its message.
     */
    public static void cleanupSessionData(PreviewSession expiredSession) throws StorageException
    {
        try
        {
            List<Integer> usedPublicationIds = SessionManagerFactory.getSessionManager().getSessionPublicationIds(expiredSession);
            JPABaseDAO sessionQueryDAO;

            // When the current thread has a transaction, the query DAO is bound to that
            // transaction id so the deletes run in it; otherwise a plain DAO for the session
            // storage is used.
            if(LocalThreadTransaction.get() != null)
            {
                sessionQueryDAO = (JPABaseDAO) StorageManagerFactory.getDAOForStorageIdAndTransaction(SESSION_STORAGE_ID, StorageTypeMapping.QUERY, LocalThreadTransaction.getTransactionId());
            }
            else
            {
               sessionQueryDAO = (JPABaseDAO) StorageManagerFactory.getDAOForStorageId(SESSION_STORAGE_ID, StorageTypeMapping.QUERY);
            }

            cleanupSessionEntity("PageContent", usedPublicationIds, sessionQueryDAO);
            cleanupSessionEntity("ComponentPresentation", usedPublicationIds, sessionQueryDAO);
            cleanupSessionEntity("ComponentPresentationMeta", usedPublicationIds, sessionQueryDAO);

            cleanupSessionEntity("BinaryContent", usedPublicationIds, sessionQueryDAO);

            // Metadata is removed after the content entities above, and binary variants are
            // deleted before binary metadata, in the order written here.
            deleteItemMeta("PageMeta", usedPublicationIds, sessionQueryDAO);
            deleteItemMeta("TemplateMeta", usedPublicationIds, sessionQueryDAO);

            deleteItemMeta("ComponentMeta", usedPublicationIds, sessionQueryDAO);
            deleteBinaryVariants(usedPublicationIds, sessionQueryDAO);
            deleteBinaryMeta(usedPublicationIds, sessionQueryDAO);

            cleanupSessionEntity("LinkInfo", usedPublicationIds, sessionQueryDAO);
        }
        catch (StorageException tr)
        {
            LOG.error("Exception while cleaning-up session data", tr);
            throw new StorageException("Exception while cleaning-up session data: " + tr.getMessage(), tr);
        }
    }

    /**
     * For each publication id, selects (publicationId, itemId) pairs from the given metadata
     * entity and removes each item through the session ITEM_META DAO. The entity name is
     * concatenated into the query text, and callers pass only fixed names. Unlike the query DAO,
     * this DAO is fetched without the thread's transaction id.
     */
    private static void deleteItemMeta(String metadataType, List<Integer> pubIds, JPABaseDAO sessionQueryDAO) throws StorageException
    {
        ItemDAO sessionItemDAO = (ItemDAO) StorageManagerFactory.getDAOForStorageId(SESSION_STORAGE_ID, StorageTypeMapping.ITEM_META);
        for(Integer pubId : pubIds)
        {
            Map<String, Object> entitySelectorParams = new HashMap<>();
            entitySelectorParams.put("pubId",pubId);
            List<Object[]> tuples = sessionQueryDAO.executeQueryListResult("select im.publicationId, im.itemId from "+metadataType+" im where im.publicationId=:pubId", entitySelectorParams);
            for(Object[] tuple : tuples)
            {
                sessionItemDAO.remove((Integer)tuple[0], (Integer)tuple[1]);
            }
        }
    }

    /**
     * Runs one bulk delete per publication id, matching on the publicationId part of the variant's
     * id; an empty list runs no query.
     */
    private static void deleteBinaryVariants(List<Integer> pubIds, JPABaseDAO sessionQueryDAO) throws StorageException
    {
        for(Integer pubId : pubIds)
        {
            Map<String, Object> updateParams = new HashMap<>();
            updateParams.put("pubId",pubId);
            sessionQueryDAO.executeQueryUpdate("delete from BinaryVariant bv where bv.binaryVariantId.publicationId=:pubId", updateParams);
        }
    }

    /**
     * Same select-then-remove pattern as deleteItemMeta, fixed to BinaryMeta and removing each row
     * through removeBinary.
     */
    private static void deleteBinaryMeta(List<Integer> pubIds, JPABaseDAO sessionQueryDAO) throws StorageException
    {
        ItemDAO sessionItemDAO = (ItemDAO) StorageManagerFactory.getDAOForStorageId(SESSION_STORAGE_ID, StorageTypeMapping.ITEM_META);
        for(Integer pubId : pubIds)
        {
            Map<String, Object> entitySelectorParams = new HashMap<>();
            entitySelectorParams.put("pubId",pubId);
            List<Object[]> tuples = sessionQueryDAO.executeQueryListResult("select im.publicationId, im.itemId from BinaryMeta im where im.publicationId=:pubId", entitySelectorParams);
            for(Object[] tuple : tuples)
            {
                sessionItemDAO.removeBinary((Integer)tuple[0], (Integer)tuple[1]);
            }
        }
    }

    /**
     * Builds a single delete that ORs the publication ids together. For ids [5, 7] on PageContent
     * the query is "delete from PageContent p where p.publicationId=:publicationId0 or
     * p.publicationId=:publicationId1", with publicationId0=5 and publicationId1=7.
     */
    private static void cleanupSessionEntity(String hqlEntity, List<Integer> usedPublicationIds, JPABaseDAO sessionQueryDAO) throws StorageException
    {
        Map<String, Object> queryParams = new HashMap<>();
        StringBuilder entityCleaner = new StringBuilder("delete from ");
        entityCleaner.append(hqlEntity);
        entityCleaner.append(" p where ");

        int index = 0;
        for (Integer publicationId : usedPublicationIds)
        {
            String paramId = "publicationId" + index;
            if (index == 0)
            {
                entityCleaner.append("p.publicationId=:").append(paramId);
            }
            else
            {
                entityCleaner.append(" or p.publicationId=:").append(paramId);
            }
            queryParams.put(paramId, publicationId);
            index++;
        }
        // With an empty id list the where clause has no condition, so no query is run.
        if (index > 0)
        {
            sessionQueryDAO.executeQueryUpdate(entityCleaner.toString(), queryParams);
        }
    }

    /**
     * Builds the default session storage node: a persistence storage with the HSQLDB dialect and
     * DDL generation on, backed by an in-memory HSQLDB database, so session data does not outlive
     * the JVM.
     */
    private Configuration configureInMemoryDS()
    {
        Configuration sessionStoreConfig = new Configuration("Storage");
        sessionStoreConfig.setAttribute("Id", SESSION_STORAGE_ID);
        sessionStoreConfig.setAttribute("Type", "persistence");
        sessionStoreConfig.setAttribute("Class", "com.telmerex.storage.persistence.JPADAOFactory");
        sessionStoreConfig.setAttribute("dialect", DIALECT);
        sessionStoreConfig.setAttribute("generateDDL", "true");

        Configuration dsConfig = new Configuration("DataSource");
        dsConfig.setAttribute("Class", "org.hsqldb.jdbc.JDBCDataSource");

        Configuration urlProperty = new Configuration("Property");
        urlProperty.setAttribute("Name", "database");
        urlProperty.setAttribute("Value", "jdbc:hsqldb:mem:sessiondb");

        Configuration userProperty = new Configuration("Property");
        userProperty.setAttribute("Name", "user");
        userProperty.setAttribute("Value", "SA");

        Configuration passwordProperty = new Configuration("Property");
        passwordProperty.setAttribute("Name", "password");
        passwordProperty.setAttribute("Value", "");

        dsConfig.addConfiguration(urlProperty);
        dsConfig.addConfiguration(userProperty);
        dsConfig.addConfiguration(passwordProperty);

        sessionStoreConfig.addConfiguration(dsConfig);
        return sessionStoreConfig;
    }
}
