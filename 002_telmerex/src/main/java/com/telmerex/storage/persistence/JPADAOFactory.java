/*
 * Builds and hands out the JPA DAOs for one storage, keyed by type mapping, and keeps one
 * EntityManager per transaction. configureBundle has to run first: it fetches the entity manager
 * factory bean and creates one shared DAO per StorageDAO entry, and getDAOForTypeMapping returns
 * those. Inside a transaction, getDAOForTypeMappingInTransaction opens an EntityManager on first
 * use, begins its transaction, and creates a new DAO of the same class bound to it, caching both
 * under the transaction id. commitTransaction or rollbackTransaction closes that manager and drops
 * both caches, and shutdownFactory rolls back whatever is still open before closing the factory.
 */
package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.ConfigurationItem;
import com.telmerex.storage.TimeoutAwareDAOFactory;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.util.BeanNameResolver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * com.telmerex.storage.persistence.JPADAOFactory
 * <p/>
 * Factory that handles lifecycle of JPA Storage DAOs
 */
@Component("JPADAOFactory")
@Scope("prototype")
public class JPADAOFactory implements TimeoutAwareDAOFactory {

    private static Logger log = LoggerFactory.getLogger(JPADAOFactory.class);

    /**
     * Used as a factory for prototype-scoped DAO beans: each getBean call with constructor
     * arguments builds a new instance.
     */
    @Autowired
    private ApplicationContext applicationContext;

    /**
     * Picks the entity manager factory bean through BeanNameResolver and is passed to every DAO
     * this factory creates.
     */
    private String storageId;
    /**
     * Only passed to the query DAO class, as an extra constructor argument.
     */
    private String dialect;
    /**
     * Type mapping to shared DAO. The in-transaction path also reads it to learn which DAO class
     * to build for a mapping.
     */
    private Map<String, JPABaseDAO> mappedDAOs = new HashMap<String, JPABaseDAO>();

    // JPA entity manager factory instance
    private EntityManagerFactory entityManagerFactory;

    // JPA entity managers per active transaction
    private Map<String, EntityManager> entityManagerTransaction = new HashMap<String, EntityManager>();

    // in-transaction DAOs (used during active persistence transactions)
    private Map<String, Map<String, JPABaseDAO>> loadedTransactionDAOs = new HashMap<String, Map<String, JPABaseDAO>>();


    /**
     * Constructor of the class
     * 
     * @param storageId
     */
    public JPADAOFactory(String storageId, String dialect) {
        this.storageId = storageId;
        this.dialect = dialect;
    }

    @Override
    public String getStorageId() {
        return storageId;
    }


    @Override
    public void configure(Configuration storageDAOBundleConfiguration) throws ConfigurationException {

    }

    @Override
    public void configureBundle(Configuration storageDAOBundleConfiguration) throws ConfigurationException {
        // The entity manager factory is set only here, so configureBundle must run before any DAO
        // is requested and before shutdownFactory, which closes this factory.
        entityManagerFactory = (EntityManagerFactory) applicationContext.getBean(BeanNameResolver.getEntityManagerFactoryBeanName(storageId));

        // parsing "persistence" child node from bundle

        Configuration persistenceStorageDAOBundle = ConfigurationHelper.getConfiguration(storageDAOBundleConfiguration,
                                                                                         ConfigurationItem.STORAGE_DAO_BUNDLE_PERSISTENCE);

        // Each StorageDAO child gives the key (typeMapping) and a fully qualified class name. A
        // repeated typeMapping replaces the earlier DAO in the map.
        for (Configuration storageDAO : persistenceStorageDAOBundle.getChildrenByName("StorageDAO")) {
            String storageDAOName = storageDAO.getAttribute("typeMapping");
            String storageDAOClass = storageDAO.getAttribute("class");
            
            // A failure on one entry is logged and that entry is skipped, so the loop goes on with
            // the rest. The skipped mapping is then absent from mappedDAOs, and
            // getDAOForTypeMapping throws for it.
            try {
                // asSubclass throws ClassCastException when the class does not extend JPABaseDAO,
                // which lands in the first catch below.
                Class<? extends JPABaseDAO> daoClass = Class.forName(storageDAOClass).asSubclass(JPABaseDAO.class);
                JPABaseDAO dao = null;
                // The bean name is the simple class name, which matches @Component names such as
                // "JPAComponentVisitDAO". Only this one class takes the dialect as a fourth
                // constructor argument; every other DAO gets three.
                if (daoClass.getName().equals("com.telmerex.broker.querying.generators.dao.JPAQueryDAO")) {
                	dao = (JPABaseDAO) applicationContext.getBean(daoClass.getSimpleName(), storageId, entityManagerFactory, storageDAOName, dialect);
                } else {
                	dao = (JPABaseDAO) applicationContext.getBean(daoClass.getSimpleName(), storageId, entityManagerFactory, storageDAOName);
                }
                
                log.debug("Loaded {}DAO for storageId: {}", new Object[] {storageDAOName, storageId});
                mappedDAOs.put(storageDAOName, dao);
            } catch (ClassCastException e) {
                log.error("Unable to load JPA DAO with name: " + storageDAOName + " and class: " + storageDAOClass, e);
            } catch (ClassNotFoundException e) {
                log.error("Unable to load JPA DAO with name: " + storageDAOName + " and class: " + storageDAOClass,
                          e.getMessage());
            } catch (BeansException e) {
                log.error(
                        "Unable to load JPA DAO with name: " + storageDAOName + " and class: " + storageDAOClass
                                + " due too exception in DAO construction", e);
            }

        }
    }

    @Override
    public BaseDAO getDAOForTypeMapping(String typeMapping) throws StorageException {
        // An unknown mapping produces a StorageException rather than a null DAO.
        if (mappedDAOs.containsKey(typeMapping)) {
            return mappedDAOs.get(typeMapping);
        } else {
            throw new StorageException("No Data Access Object for " + typeMapping);
        }
    }

    @Override
    public BaseDAO getDAOForTypeMappingInTransaction(String typeMapping,
                                                     String transactionId) throws StorageException {
        // The lookup and the later insert are separate locked sections, so bean creation and
        // EntityManager setup run without holding the lock.
        synchronized (loadedTransactionDAOs) {
            if (loadedTransactionDAOs.containsKey(transactionId) &&
                        loadedTransactionDAOs.get(transactionId).containsKey(typeMapping)) {
                // DAO already created, return.
                return loadedTransactionDAOs.get(transactionId).get(typeMapping);
            }
        }

        // Opening the manager here also begins its database transaction, so every DAO for this
        // transaction id shares one manager and one transaction.
        EntityManager em = getEntityManagerForTransaction(transactionId);
        
        // Reuses the shared DAO's class so the in-transaction DAO has the same type. The
        // four-argument getBean call selects the constructor that takes an EntityManager.
        String daoName = mappedDAOs.get(typeMapping).getClass().getSimpleName();
        
        JPABaseDAO dao  = (JPABaseDAO) applicationContext.getBean(daoName, storageId, entityManagerFactory, em, typeMapping);
        
        synchronized (loadedTransactionDAOs) {
            // The per-transaction map is created when the first DAO is requested for that id.
            if (!loadedTransactionDAOs.containsKey(transactionId)) {
                loadedTransactionDAOs.put(transactionId, new HashMap<String, JPABaseDAO>());
            }

            Map<String, JPABaseDAO> loadedDAOs = loadedTransactionDAOs.get(transactionId);
            loadedDAOs.put(typeMapping, dao);
        }

        log.debug("Loaded DAO with type: {} inside transaction: {}", daoName, transactionId);

        return dao;
    }

    /**
     * Method that handles starting EntityManager for active transaction 
     *
     * @param transactionId String
     * @return EntityManager for given transaction
     * @throws StorageException in case of error
     */
    private EntityManager getEntityManagerForTransaction(String transactionId) throws StorageException {
        synchronized (entityManagerTransaction) {
            // A second DAO request in the same transaction gets the manager that is already open.
            if (entityManagerTransaction.containsKey(transactionId)) 
            {
                return entityManagerTransaction.get(transactionId);
            }
        }
        // The factory bean is looked up again by storage id here instead of reading the field; the
        // local variable hides the field.
        EntityManagerFactory entityManagerFactory = (EntityManagerFactory) applicationContext.getBean(BeanNameResolver.getEntityManagerFactoryBeanName(storageId));
        EntityManager em = entityManagerFactory.createEntityManager();
        
        // The transaction begins as soon as the manager is created, which is why startTransaction
        // does nothing and commit or rollback later find it active.
        em.getTransaction().begin();

        synchronized (entityManagerTransaction) {
            entityManagerTransaction.put(transactionId, em);
        }
        return em;
    }

    @Override
    public void startTransaction(String transactionId) throws StorageException {
        // entity managers are started lazily when a DAO is requested in the transaction
    }

    /**
     * Commits the transaction and closes EntityManager for given transaction (if one can be identified).
     *
     * @param transactionId String
     * @throws StorageException in case of error
     */
    @Override
    public void commitTransaction(String transactionId) throws StorageException {
        // An id with no manager, for example a transaction in which no DAO was ever requested,
        // makes commit a no-op.
        if (entityManagerTransaction.containsKey(transactionId)) {
            EntityManager em = entityManagerTransaction.get(transactionId);
            try {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().commit();
                }
            } catch (Throwable e) {
                // Any failure, including unchecked ones from commit, reaches the caller as a
                // StorageException.
                throw new StorageException("Unexpected error ocurred while committing", e);
            } finally {
                // Closing the manager and clearing the caches run even when commit fails. A later
                // commit or rollback for the same id then finds nothing and does nothing.
                if (em.isOpen()) {
                    em.close();
                }
                cleanupTransaction(transactionId);
            }
        }
    }

    @Override
    public void rollbackTransaction(String transactionId) throws StorageException {
        if (entityManagerTransaction.containsKey(transactionId)) {

            EntityManager em = entityManagerTransaction.get(transactionId);
            try {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().setRollbackOnly();
                    em.getTransaction().rollback();
                }
            } finally {
                if (em.isOpen()) {
                    em.close();
                }
                cleanupTransaction(transactionId);
            }
        }
    }

    /**
     * Removing the transaction's entry also discards every DAO cached for it, so a new request
     * with the same id builds a fresh manager and fresh DAOs.
     */
    private void cleanupTransaction(String transactionId) {
        synchronized (entityManagerTransaction) {
            entityManagerTransaction.remove(transactionId);
        }

        synchronized (loadedTransactionDAOs) {
            loadedTransactionDAOs.remove(transactionId);
        }
    }

    @Override
    public void shutdownFactory() {
        // iterate over a copy, rolling back removes the transaction from the map
        for (String activeTransactionId : new ArrayList<String>(entityManagerTransaction.keySet())) {
            try {
                rollbackTransaction(activeTransactionId);
            } catch (StorageException e) {
                // Each failure is logged and the loop goes on, so one failing rollback does not
                // stop the others.
                log.error("Unable to rollback active transaction", e);
            }
        }

        mappedDAOs = null;
        applicationContext = null;
        storageId = null;
        entityManagerFactory.close();
        entityManagerFactory = null;
    }

    @Override
    public void rollbackTimedOutTransaction(String transactionId) throws StorageException {
        // A timed-out transaction is rolled back, closed and cleared exactly like an explicit
        // rollback.
        rollbackTransaction(transactionId);
    }
}
