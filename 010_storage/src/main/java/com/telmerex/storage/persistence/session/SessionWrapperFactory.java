package com.telmerex.storage.persistence.session;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.querying.generators.dao.QueryDAO;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.storage.DAOFactory;
import com.telmerex.storage.DAOProperties;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.configuration.StorageFactoryConfigurationLoader;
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
import com.telmerex.storage.persistence.JPABaseDAO;
import com.telmerex.storage.persistence.session.methodhandlers.SessionProxyMethodHandler;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.session.SessionManagerFactory;
import com.telmerex.storage.session.model.PreviewSession;
import com.telmerex.storage.util.SpringContextDynamicConfigurer;
import com.telmerex.storage.wrapper.WrapperFactory;
import com.telmerex.util.ArrayUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 * Factory class to produce a wrapper that wraps DAOs with session-based filtering.
 */
@Component("SessionWrapper")
public class SessionWrapperFactory implements WrapperFactory {

	//supported by the session wrapper DAO interfaces 
	private static Class[] supportedInterfaces =
			{ItemDAO.class, BinaryContentDAO.class, QueryDAO.class,
                    BinaryVariantDAO.class, ComponentPresentationDAO.class,
                    ComponentPresentationMetaDAO.class, LinkInfoDAO.class, PageDAO.class, PublicationDAO.class,
                    ReferenceEntryDAO.class, SchemaDAO.class, XSLTDAO.class };

    /**
     * configure() relies on this injected context, so it only works on the Spring-managed
     * instance.
     */
    @Autowired
    private ApplicationContext ctx;

    /**
	 * The session storage id value.
	 */
	public static final String SESSION_STORAGE_ID = "internal_cd_session_db";

	/**
	 * The default JPA dialect.
	 */
	private static final String DIALECT = "HSQLDB";

	private static final Logger log = LoggerFactory.getLogger( SessionWrapperFactory.class );

	/**
	 * Gets a Session DB storage setup wrapper, if it is specified. Otherwise, produces an in-memory DB based session storage, to be
	 * used by session manager. Finally instantiates the session manager, based on the overall configuration.
	 * 
	 * @param configuration
	 *            the storage manager configuration used to establish the storage system
	 * @param storageManagerFactory
	 *            - the storage manager factory
	 */
	@Override
	public void configure( Configuration configuration, StorageManagerFactory storageManagerFactory) throws ConfigurationException {

		// A null result means no wrapper storage is configured, and the in-memory fallback is
		// used.
		Configuration wrapperStorageConfig = ConfigurationHelper.getConfiguration( configuration, "/Configuration/Global/Storages/Wrappers/Wrapper/Storage" );

		Configuration sessionStoreConfig = null;

		// if a session storage is specified, we use it
		if ( wrapperStorageConfig == null ) {
            //if not, in memory config is used
			sessionStoreConfig = configureInMemoryDS();
		} else {

			// even if the user has an Id specified, we enforce it to be unique among storages
			wrapperStorageConfig.setAttribute( "Id", SESSION_STORAGE_ID );
			sessionStoreConfig = wrapperStorageConfig;
        }

        // The datasource is registered from the same configuration object that the DAO factory is
        // built from below.
        SpringContextDynamicConfigurer.configureDatasource(ctx, sessionStoreConfig);

        // last step - create the factory that should be used
        DAOFactory sessionFactory = StorageFactoryConfigurationLoader.configureStorage(
                sessionStoreConfig,
                null,
                storageManagerFactory.getContext().getApplicationContext(),
                storageManagerFactory.getContext().getDAOBundleConfiguration()
        );

        // finally, add the factory in the storage factory
        storageManagerFactory.getContext().getMappedDAOFactories().put(sessionFactory.getStorageId(), sessionFactory);

        // initialize the session managers
		SessionManagerFactory.getSessionManager().configure( configuration );
	}

	/**
	 * Wraps a supported DAO in a session-aware proxy. DAOs of the session storage itself, and unsupported DAOs, are
	 * returned unwrapped.
	 * 
	 * @param wrappableDAO
	 *            the DAO to be wrapped by the session wrapper
	 * @param properties 
	 *            - the properties of the DAO to be wrapped by the session wrapper
	 */
	@Override
	public BaseDAO wrapDAO( BaseDAO wrappableDAO, DAOProperties properties) throws StorageException {
		log.info( "Running Session Wrapping mechanism" );
		
		BaseDAO wrappedDAO = wrappableDAO;

		// The storage id is compared case-insensitively against SESSION_STORAGE_ID. configure()
		// forces that id onto the session storage, so DAOs of the session storage itself are never
		// wrapped.
		if ( checkDAOSupported( wrappableDAO ) && !properties.getStorageId().equalsIgnoreCase( SESSION_STORAGE_ID ) ) {
		    // a proxy factory is created per wrapped DAO
		    ProxyFactory pf = new ProxyFactory();
		    // getInterfaces() returns only the interfaces the DAO class declares directly, not
		    // those declared only on its superclasses. The proxy implements exactly that set plus
		    // WrappableDAO, and the BaseDAO cast below depends on it.
		    pf.setInterfaces((Class[]) ArrayUtils.concat( wrappableDAO.getClass().getInterfaces(), new Class[]{WrappableDAO.class} ) );
		    
		    // A new proxy class is generated on every wrap call.
		    Class wrappingClass = pf.createClass();
		    
		    // create a new method handler
		    MethodHandler mh = new SessionProxyMethodHandler( wrappableDAO );
		    
		    try {
		    	// If instantiation fails, the error is only logged, and the original unwrapped DAO
		    	// is returned.
		    	wrappedDAO = (BaseDAO) wrappingClass.newInstance();
		    	( (ProxyObject) wrappedDAO ).setHandler( mh );
		    
		    } catch ( IllegalAccessException e ) {
		    	log.error( "Unable to instantiate wrapping layer", e );
				
			} catch ( InstantiationException e ) {
				log.error( "Unable to instantiate wrapping layer", e );
			}
		} else{
            // This is reached both for unsupported DAOs and for DAOs of the session storage.
            log.debug("Wrapping of SessionDAO: {} is skipped for storageId: {}", wrappableDAO.getTypeMapping(), wrappableDAO.getStorageId());
        }
		
		// return the composed DAO
		return wrappedDAO;
	}

    /**
     * Public cleanup method to be used after the session has ended. Necessary purge of
     * Session DB data is made.
     * 
     * @param expiredSession
     *            the expired session
     * @throws StorageException
     *             if the clean-up of the session data fails
     */
    public static void cleanupSessionData( PreviewSession expiredSession ) throws StorageException {
        try {
                List<Integer> usedPublicationIds = SessionManagerFactory.getSessionManager().getSessionPublicationIds( expiredSession );

                JPABaseDAO sessionQueryDAO;

                // With a thread-local transaction present, the query DAO is bound to it, so the
                // bulk deletes run in that transaction.
                if (LocalThreadTransaction.get() != null) {
                    sessionQueryDAO = (JPABaseDAO) StorageManagerFactory.getDAOForStorageIdAndTransaction(SESSION_STORAGE_ID, StorageTypeMapping.QUERY, LocalThreadTransaction.getTransactionId());
                } else {
                    sessionQueryDAO = (JPABaseDAO) StorageManagerFactory.getDAOForStorageId(SESSION_STORAGE_ID, StorageTypeMapping.QUERY);
                }

                // Clean up the Session DB tables for each required publication id
                cleanupSessionEntity( "PageContent", usedPublicationIds, sessionQueryDAO );
                cleanupSessionEntity( "ComponentPresentation", usedPublicationIds, sessionQueryDAO );
                cleanupSessionEntity( "ComponentPresentationMeta", usedPublicationIds, sessionQueryDAO );
                cleanupSessionEntity( "BinaryContent", usedPublicationIds, sessionQueryDAO );

                // Metadata is removed item by item through ItemDAO rather than by a bulk delete.
                // That ItemDAO is always obtained without the thread-local transaction.
                deleteItemMeta("PageMeta", usedPublicationIds, sessionQueryDAO);
                deleteItemMeta("TemplateMeta", usedPublicationIds, sessionQueryDAO);
                deleteItemMeta("ComponentMeta", usedPublicationIds, sessionQueryDAO);
                deleteBinaryMeta(usedPublicationIds, sessionQueryDAO);

                // Deletion order is content entities, then item and binary metadata, then link
                // info.
                cleanupSessionEntity("LinkInfo", usedPublicationIds, sessionQueryDAO);

        } catch ( StorageException tr ) {
            // Only StorageException is caught and rewrapped here. Runtime exceptions propagate
            // unchanged.
            log.error( "Exception while cleaning-up session data: " + tr.getMessage() );
            throw new StorageException( "Exception while cleaning-up session data: " + tr.getMessage(), tr );
        }
    }

    /**
     * metadataType is concatenated into the query text, so it must be an entity name. The callers
     * here pass only literals.
     */
    private static void deleteItemMeta(String metadataType, List<Integer> pubIds, JPABaseDAO sessionQueryDAO) throws StorageException {
        ItemDAO sessionItemDAO = (ItemDAO) StorageManagerFactory.getDAOForStorageId(SESSION_STORAGE_ID, StorageTypeMapping.ITEM_META);

        // One select runs per publication id, and each returned row is removed separately. An
        // empty id list does nothing.
        for (Integer pubId : pubIds) {

            Map<String, Object> entitySelectorParams = new HashMap<String, Object>();

            StringBuilder entitySelector = new StringBuilder();

            entitySelector.append("select im.publicationId, im.itemId from ").append(metadataType).append(" im where im.publicationId=:pubId");

            entitySelectorParams.put("pubId", pubId);

            List<Object[]> tuples = sessionQueryDAO.<Object[]> executeQueryListResult(entitySelector.toString(), entitySelectorParams);
            for (Object[] tuple : tuples) {
                // Tuple indexes follow the select column order: publicationId, then itemId.
                sessionItemDAO.remove((Integer) tuple[0], (Integer) tuple[1]);

            }
        }
    }

    private static void deleteBinaryMeta(List<Integer> pubIds, JPABaseDAO sessionQueryDAO) throws StorageException {
        ItemDAO sessionItemDAO = (ItemDAO) StorageManagerFactory.getDAOForStorageId(SESSION_STORAGE_ID, StorageTypeMapping.ITEM_META);

        for (Integer pubId : pubIds) {

            Map<String, Object> entitySelectorParams = new HashMap<String, Object>();

            StringBuilder entitySelector = new StringBuilder();

            entitySelector.append("select im.publicationId, im.itemId from BinaryMeta im where im.publicationId=:pubId");

            entitySelectorParams.put("pubId", pubId);

            List<Object[]> tuples = sessionQueryDAO.<Object[]> executeQueryListResult(entitySelector.toString(), entitySelectorParams);
            for (Object[] tuple : tuples) {
                // Binary metadata goes through removeBinary instead of remove.
                sessionItemDAO.removeBinary((Integer) tuple[0], (Integer) tuple[1]);

            }
        }
    }

    /**
     * Helper method to wrap-up queries for cleaning-up session data.
     * 
     * @param hqlEntity
     *            the entity whose data is deleted from the Session DB
     * @param usedPublicationIds
     *            the publicationIds which were used during the user's session
     * @param sessionQueryDAO
     *            - the Session DAO bean used to execute queries
     * @throws StorageException
     *             if the delete query fails
     */
    private static void cleanupSessionEntity( String hqlEntity, List<Integer> usedPublicationIds, JPABaseDAO sessionQueryDAO )
            throws StorageException {
        
        Map<String, Object> queryParams = new HashMap<String, Object>();

        StringBuilder entityCleaner = new StringBuilder();

        // For ids [3, 7] this builds "delete from X p where p.publicationId=:publicationId0 or
        // p.publicationId=:publicationId1", with the parameters bound by those names.
        entityCleaner.append( "delete from " ).append( hqlEntity ).append( " p where " );

        int index = 0;

        for ( Integer publicationId : usedPublicationIds ) {
            String paramId = "publicationId" + index;

            if ( index == 0 ) {
                entityCleaner.append( "p.publicationId=:" ).append( paramId );
            } else {
                entityCleaner.append( " or p.publicationId=:" ).append( paramId );
            }

            queryParams.put( paramId, publicationId );

            index++;
        }

        // make sure that you have something to clean
        if ( index > 0 ) {
            // With no ids the text would end in "where" and fail to parse, so no query is run.
            sessionQueryDAO.executeQueryUpdate( entityCleaner.toString(), queryParams );
        }

    }

    /**
     * isInstance also matches DAOs that implement a sub-interface of a listed interface.
     */
    private boolean checkDAOSupported(BaseDAO dao) {
        for ( Class<?> supportedInterface : supportedInterfaces ) {
            if (supportedInterface.isInstance(dao))
                return true;
        }

        return false;
    }

    private Configuration configureInMemoryDS() {
        // This is the fallback when no wrapper storage is configured: an HSQLDB in-memory database
        // with generated schema. Its contents last only as long as the JVM.
        Configuration sessionStoreConfig = new Configuration("Storage");

        sessionStoreConfig.setAttribute("Id", SESSION_STORAGE_ID);
        sessionStoreConfig.setAttribute("Type", "persistence");
        sessionStoreConfig.setAttribute("Class", "com.telmerex.storage.persistence.JPADAOFactory");
        sessionStoreConfig.setAttribute("dialect", DIALECT);
        sessionStoreConfig.setAttribute("generateDDL", "true");

        //create the DataSource sub-config
        Configuration dsConfig = new Configuration("DataSource");

        //set hard-coded data source - with HSQLDB connectivity
        dsConfig.setAttribute( "Class", "org.hsqldb.jdbc.jdbcDataSource" );

            //create database property
            Configuration urlProperty = new Configuration("Property");

            urlProperty.setAttribute("Name", "database");
            urlProperty.setAttribute("Value", "jdbc:hsqldb:mem:sessiondb");

            //create user property
            Configuration userProperty = new Configuration("Property");

            userProperty.setAttribute("Name", "user");
            userProperty.setAttribute("Value", "SA");

            //create password property
            Configuration passwordProperty = new Configuration("Property");

            passwordProperty.setAttribute("Name", "password");
            passwordProperty.setAttribute("Value", "");

            dsConfig.addConfiguration(urlProperty);
            dsConfig.addConfiguration(userProperty);
            dsConfig.addConfiguration(passwordProperty);

        //add Datasource sub-config to main storage conf
        sessionStoreConfig.addConfiguration(dsConfig);
        return sessionStoreConfig;
    }
}
