/*
 * Builds and hands out the JPA DAOs of one storage, keyed by type mapping, and manages
 * per-transaction EntityManagers. configureBundle must run first: it fetches the storage's
 * EntityManagerFactory from the Spring context and creates one prototype DAO bean for each
 * configured StorageDAO entry. For a transaction id, the first DAO request opens an EntityManager
 * with a started transaction. Further requests for that id reuse the manager and cache a DAO bound
 * to it. Commit or rollback closes the manager and drops both per-transaction maps, while
 * synchronized blocks guard those maps against concurrent callers.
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

@Component("JPADAOFactory")
@Scope("prototype")
public class JPADAOFactory implements TimeoutAwareDAOFactory
{
	private static final Logger LOG = LoggerFactory.getLogger(JPADAOFactory.class);
	
    @Autowired
    private ApplicationContext applicationContext;
    
    private String storageId;
    private String dialect;
    /**
     * Shared DAOs keyed by typeMapping, filled by configureBundle. They also serve as templates
     * whose class names pick the bean for transaction-bound DAOs.
     */
    private Map<String,JPABaseDAO> mappedDAOs = new HashMap<String,JPABaseDAO>();

    private EntityManagerFactory entityManagerFactory;
    /**
     * One open EntityManager per transaction id, with its transaction already begun.
     */
    private Map<String,EntityManager> entityManagerTransaction = new HashMap<String, EntityManager>();

    /**
     * Per transaction id, the DAOs created on that transaction's EntityManager, keyed by type
     * mapping.
     */
    private Map<String,Map<String,JPABaseDAO>> loadedTransactionDAOs = new HashMap<String,Map<String,JPABaseDAO>>();

    public JPADAOFactory(String storageId, String dialect)
    {
        super();
        this.storageId = storageId;
        this.dialect = dialect;
    }

    @Override
    public String getStorageId()
    {
        return this.storageId;
    }

    /**
     * Left empty. All setup happens in configureBundle.
     */
    @Override
    public void configure(Configuration storageDAOBundleConfiguration)
            throws ConfigurationException
    {
    }
    
    
    @Override
    public void configureBundle(Configuration storageDAOBundleConfiguration) throws ConfigurationException
    {
    	// The bean name is derived from the storage id, so each storage gets its own persistence
    	// unit.
    	entityManagerFactory = (EntityManagerFactory) this.applicationContext.getBean(BeanNameResolver.getEntityManagerFactoryBeanName(this.storageId));
    	    	
        Configuration persistenceStorageDAOBundle = ConfigurationHelper.getConfiguration(storageDAOBundleConfiguration, ConfigurationItem.STORAGE_DAO_BUNDLE_PERSISTENCE);
        
        for (Configuration storageDAO : persistenceStorageDAOBundle.getChildrenByName("StorageDAO"))
        {
            String storageDAOName = storageDAO.getAttribute("typeMapping");
            String storageDAOClass = storageDAO.getAttribute("class");
            
            try
            {
				// asSubclass throws ClassCastException when the configured class is not a
				// JPABaseDAO. That is caught below and the entry is skipped.
				Class<? extends JPABaseDAO> daoClass = Class.forName(storageDAOClass).asSubclass(JPABaseDAO.class);
        
		        JPABaseDAO dao = null;
		        
		        // Only JPAQueryDAO takes the dialect as a fourth constructor argument. Every other
		        // DAO bean is built with three arguments.
		        if(daoClass.equals(JPAQueryDAO.class)){
		        	// The bean is looked up by the class's simple name, which must match the name
		        	// in its @Component annotation, such as JPAComponentPresentationMetaDAO.
		        	dao = (JPABaseDAO) this.applicationContext.getBean(daoClass.getSimpleName(), new Object[]{this.storageId, this.entityManagerFactory, storageDAOName, this.dialect});
		        }else{
		        	dao = (JPABaseDAO) this.applicationContext.getBean(daoClass.getSimpleName(), new Object[]{this.storageId, this.entityManagerFactory, storageDAOName});
		        }
		        
			    LOG.debug("Loaded {}DAO for storageId: {}", storageDAOName, this.storageId);
		        	
	            // A later entry with the same typeMapping replaces the earlier DAO.
	            this.mappedDAOs.put(storageDAOName, dao);
            } catch (ClassCastException e){
        		LOG.error("Unable to load JPA DAO with name: " + storageDAOName + " and class: " + storageDAOClass, e);
            } catch (ClassNotFoundException e) {            	
        		LOG.error("Unable to load JPA DAO with name: " + storageDAOName + " and class: " + storageDAOClass, e.getMessage());
        	} catch (BeansException e) {
        		LOG.error("Unable to load JPA DAO with name: " + storageDAOName + " and class: " + storageDAOClass + " due too exception in DAO construction", e);
        	}
        }
        
    }

    @Override
    public BaseDAO getDAOForTypeMapping(String typeMapping)
            throws StorageException
    {
        // Throws instead of returning null, so callers always get a DAO or an exception.
        if (this.mappedDAOs.containsKey(typeMapping))
        {
            return this.mappedDAOs.get(typeMapping);
        }
        else
        {
            throw new StorageException("No Data Access Object for " + typeMapping);
        }
    }

	@Override
	public BaseDAO getDAOForTypeMappingInTransaction(String typeMapping, String transactionId) throws StorageException {
		
		// Fast path: returns the DAO already built for this transaction and type mapping, so every
		// call within one transaction shares the same instance.
		synchronized (this.loadedTransactionDAOs) {
			if(this.loadedTransactionDAOs.containsKey(transactionId) && this.loadedTransactionDAOs.get(transactionId).containsKey(typeMapping)){
				return this.loadedTransactionDAOs.get(transactionId).get(typeMapping);
			}
		}
		
		EntityManager em = getEntityManagerForTransaction(transactionId);
		
		// The shared DAO's simple class name selects which prototype bean to build for the
		// transaction.
		String daoName = this.mappedDAOs.get(typeMapping).getClass().getSimpleName(); 
		
		// The four-argument form passes the transaction's EntityManager, so this DAO's work joins
		// the open transaction. The type mapping fills the storage type argument.
		JPABaseDAO dao = (JPABaseDAO) this.applicationContext.getBean(daoName, new Object[]{this.storageId, this.entityManagerFactory, em, typeMapping});
		
		synchronized (this.loadedTransactionDAOs) {
			if(!this.loadedTransactionDAOs.containsKey(transactionId)){
				this.loadedTransactionDAOs.put(transactionId, new HashMap<String, JPABaseDAO>());
			}
			Map<String,JPABaseDAO> loadedDAOs = this.loadedTransactionDAOs.get(transactionId);
			loadedDAOs.put(typeMapping, dao);
		}		
		
		LOG.debug("Loaded DAO with type: {} inside transaction: {}", daoName, transactionId);
		
		return dao;
	}
	
	/**
	 * Creates the manager lazily: the first DAO request for a transaction id opens it and begins
	 * its transaction, and later requests get the same one back.
	 */
	private EntityManager getEntityManagerForTransaction(String transactionId) throws StorageException{
		
		// Create a EntityManager only if we haven't one yet
		synchronized (this.entityManagerTransaction) {
			if(this.entityManagerTransaction.containsKey(transactionId)){
				return this.entityManagerTransaction.get(transactionId);
			}
		}
		
		// Looks the factory up again from the context by the storage-derived bean name, rather
		// than using the field set in configureBundle.
		EntityManagerFactory entityManagerFactory = (EntityManagerFactory) this.applicationContext.getBean(BeanNameResolver.getEntityManagerFactoryBeanName(this.storageId));
		
		EntityManager em = entityManagerFactory.createEntityManager();
		em.getTransaction().begin();
		
		
		synchronized (this.entityManagerTransaction) {
			this.entityManagerTransaction.put(transactionId, em);
		}		
		
		return em;
	}
	
	
	/**
	 * Nothing happens here, because getEntityManagerForTransaction begins the transaction on first
	 * use. A transaction that never requests a DAO has no EntityManager, so committing or rolling
	 * it back does nothing.
	 */
	@Override
	public void startTransaction(String transactionId) throws StorageException {
		// Ignore transaction start, it could be started lazy when needed.
	}

	/**
	 * An unknown transaction id is ignored silently.
	 */
	@Override
	public void commitTransaction(String transactionId) throws StorageException {
		if (this.entityManagerTransaction.containsKey(transactionId)) {
			EntityManager em = this.entityManagerTransaction.get(transactionId);
	
			try{
				if (em.getTransaction().isActive())
				{
					em.getTransaction().commit();
				}
			}catch(Throwable e){
				// Any failure, including Errors, is rethrown as StorageException with the cause
				// attached.
				throw new StorageException("Unexpected error ocurred while committing", e);
			}finally{
				if(em.isOpen()){
					em.close();
				}
				cleanupTransaction(transactionId);
			}
		}		
	}

	/**
	 * Unlike commit, exceptions from rollback are not wrapped, but the finally block still closes
	 * the manager and clears the transaction's state.
	 */
	@Override
	public void rollbackTransaction(String transactionId) throws StorageException {
		if (this.entityManagerTransaction.containsKey(transactionId)) {
			EntityManager em = this.entityManagerTransaction.get(transactionId);
			
			try{
				if (em.getTransaction().isActive())
				{
					em.getTransaction().setRollbackOnly();
					em.getTransaction().rollback();
				}
			}finally{
				if(em.isOpen()){
					em.close();
				}
				cleanupTransaction(transactionId);
			}
		}
	}
	
	private void cleanupTransaction(String transactionId) {
		//Remove loaded EntityManager
		synchronized (this.entityManagerTransaction) {
			this.entityManagerTransaction.remove(transactionId);
		}
		//Cleanup transaction DAO references
		synchronized (this.loadedTransactionDAOs) {
			this.loadedTransactionDAOs.remove(transactionId);
		}
	}
    
    @Override
    public void shutdownFactory()
    {
        // Roll back all still active transactions; iterate over a copy since rollback removes entries
    	for(String activeTransactionId : new ArrayList<String>(this.entityManagerTransaction.keySet())){
    		try{
    			rollbackTransaction(activeTransactionId);
    		}catch(StorageException e){
    			LOG.error("Unable to rollback active transaction", e);
    		}
    	}
        // Nulling these fields after the rollbacks drops the factory's references to its DAOs and
        // the Spring context.
        this.mappedDAOs = null;
        this.applicationContext = null;
        this.storageId = null;
        // Closing the EntityManagerFactory ends its persistence unit for this storage.
        this.entityManagerFactory.close();
        this.entityManagerFactory = null;  
    }

    /**
     * Rolls back and closes the manager like rollbackTransaction, but does not call
     * cleanupTransaction. The entries for this id therefore stay in both maps.
     */
    @Override
    public void rollbackTimedOutTransaction(String transactionId)
            throws StorageException
    {
        if (this.entityManagerTransaction.containsKey(transactionId)) {
			EntityManager em = this.entityManagerTransaction.get(transactionId);
			
			try{
				if (em.getTransaction().isActive())
				{
					em.getTransaction().setRollbackOnly();
					em.getTransaction().rollback();
				}
			}finally{
				if(em.isOpen()){
					em.close();
				}
			}
		}
    }
}
