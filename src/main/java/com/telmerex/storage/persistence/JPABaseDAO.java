package com.telmerex.storage.persistence;

import com.telmerex.broker.DuplicateKeyException;
import com.telmerex.broker.EntityNotFoundException;
import com.telmerex.broker.StorageException;
import com.telmerex.storage.BaseEntity;
import com.telmerex.storage.dao.AbstractBaseDAO;
import com.telmerex.util.timer.ActionTimer;
import com.telmerex.util.timer.ActionTimerFactory;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

/**
 * Each operation runs in its own entity manager and transaction unless a supplied entity manager
 * already has an active transaction. In that case the operation joins it and leaves commit,
 * rollback and closing to that transaction's owner.
 */
public abstract class JPABaseDAO extends AbstractBaseDAO {

    private static final String STORAGE_TYPE = "persistence";

    private static ActionTimerFactory actionTimerFactory = ActionTimerFactory.createActionTimer(JPABaseDAO.class);

    private EntityManagerFactory emFactory;
    /**
     * Null unless set by the four-argument constructor. When set, it is reused across calls and
     * replaced once found closed.
     */
    private EntityManager entityManager;

    //How many em operations we can do before we do a flush.
    private static final int FLUSH_INTERVAL = 100;
    //How many operations on em did we do before flush
    private int nrOfEmOperations = 0;

    /**
     * Constructs a JPA DAO with a specific storage Id, storage name and entity manager factory.
     *
     * @param storageId             storage Id
     * @param entityManagerFactory  entity manager factory
     * @param storageName           the storage name
     */
    public JPABaseDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, storageName, STORAGE_TYPE);
        this.emFactory = entityManagerFactory;
    }

    /**
     * Constructs a JPA DAO with a specific storage Id, storage name and entity manager factory and transactional entity manager.
     * In this case, the logical transaction management is leveraged over the provided entity manager.
     * This means line flushing of intermediary states etc. (IF the em is not closed when passed down).
     *
     * @param storageId            storage Id
     * @param entityManagerFactory entity manager factory
     * @param entityManager        a transactional now entity manager
     * @param storageName          the storage name
     */
    public JPABaseDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName) {
        super(storageId, storageName, STORAGE_TYPE);
        this.entityManager = entityManager;
        this.emFactory = entityManagerFactory;
    }
    
    /**
     * Without a supplied manager, every call returns a fresh one that the calling method must
     * close.
     */
    private EntityManager getEntityManager() {
    	if (entityManager != null) {
    		//it's been initialized from a underlying transaction.
    		if (!entityManager.isOpen()) {
    			//a new transaction was started that closed this entity manager, so we create a new one.
    			entityManager = emFactory.createEntityManager();
    		}
    		return entityManager;
    	}
    	return emFactory.createEntityManager();
    }

    public String getBindingName(){
        return storageId + "JPA" + storageName;
    }

    /**
     * {@inheritDoc}
     */
    public <T extends BaseEntity> T create(T itemToCreate) throws StorageException {
        return create(itemToCreate, true);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseEntity> T create(T itemToCreate, boolean updateIfExist) throws StorageException {
    	EntityManager em = getEntityManager();
        EntityTransaction tx = em.getTransaction();
        // Isolated means no transaction was active. This method then begins, commits and closes
        // it; that also closes a supplied manager, which the next getEntityManager call replaces.
        boolean isolatedTransaction = !tx.isActive();
        T returnItem = null;
        try {
        	if (isolatedTransaction) {
                tx.begin();
            } else {
            	//we don't need to check if the session needs flush when it's an isolated transaction because
            	//it will be closed anyway then.
            	handleFlushInterval();
            }
            // A null key skips the lookup, so the item is always persisted as new.
            BaseEntity foundEntity = itemToCreate.getPK() == null ? null : em.find(itemToCreate.getClass(), itemToCreate.getPK());
            if (foundEntity != null) {
                if (updateIfExist) {
                    // The managed copy returned by merge is what the caller gets back, not the
                    // argument.
                    T item = em.merge(itemToCreate);
                    em.persist(item);
                    returnItem = item;
                } else {
                    // This goes through handleExceptions like any other failure, so an isolated
                    // transaction is rolled back.
                    throw new DuplicateKeyException("Entity of type " + itemToCreate.getEntityName() + " with key " + itemToCreate.getPK() + " already exists");
                }
            } else {
                em.persist(itemToCreate);
                returnItem = itemToCreate;
            }
            if (isolatedTransaction) {
                tx.commit();
            }
        } catch (Throwable e) {
            // handleExceptions always throws, so a null returnItem is never returned after a
            // failure.
            handleExceptions(isolatedTransaction, tx, e);
        } finally {
        	if (isolatedTransaction) {
                em.close();
            }
        }
        return returnItem;
    }

    /**
     * Flush the changes to the DB
     */
    protected void flush() {
    	// Only a supplied manager is flushed. clear detaches all of its entities, so instances
    	// held from earlier calls are no longer managed.
    	if (entityManager != null) {
			entityManager.flush();
			entityManager.clear();
		}
    }

    /**
     * Increments the nr of persistence operaitons and flushes when nrOfEmOperations>FLUSH_INTERVAL
     */
    private void handleFlushInterval() {
        // The counter belongs to this DAO instance and is not synchronised. With an interval of
        // 100 the flush happens on the 101st joined operation, then counting restarts at 0.
        nrOfEmOperations++;
        if (nrOfEmOperations > FLUSH_INTERVAL) {
            flush();
            nrOfEmOperations = 0;
        }
    }

    /**
     * {@inheritDoc}
     */
    public <T extends BaseEntity> T update(T itemToUpdate) throws StorageException {
        // Update is an upsert: create with updateIfExist true.
        return create(itemToUpdate);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseEntity> void remove(T itemToRemove) throws StorageException {
    	EntityManager em = getEntityManager();
        EntityTransaction tx = em.getTransaction();
        boolean isolatedTransaction = !tx.isActive();
        try {
        	if (isolatedTransaction) {
                tx.begin();
            } else {
            	//we don't need to check if the session needs flush when it's an isolated transaction because
            	//it will be closed anyway then.
            	handleFlushInterval();
            }
            // A missing entity raises EntityNotFoundException. The commit is skipped, and
            // handleExceptions rolls back an isolated transaction.
            BaseEntity entity = em.find(itemToRemove.getClass(), itemToRemove.getPK());
            if (entity != null) {
                em.remove(entity);
                if (isolatedTransaction) {
                    tx.commit();
                }
            } else {
                throw new EntityNotFoundException("Entity of type " + itemToRemove.getEntityName() + " with key " + itemToRemove.getPK() + " does not exist");
            }
        } catch (Throwable e) {
        	handleExceptions(isolatedTransaction, tx, e);
        } finally {
        	if (isolatedTransaction) {
        		em.close();
            }
        }
    }

    /**handle throwables
     * 
     * @param isolatedTransaction EM created here or passed in
     * @param tx the transaction
     * @param e the throwable
     * @throws StorageException
     */
    private void handleExceptions(boolean isolatedTransaction, EntityTransaction tx, Throwable e)
			throws StorageException {
		// Only a transaction begun here is rolled back. A joined one is only marked rollback-only,
		// so its owner's later commit fails.
		if (isolatedTransaction) {
            if (tx.isActive()) {
                tx.setRollbackOnly();
                tx.rollback();
                wrapAndThrowStorageException(e, "Error while removing entity, transaction rolled back");
            } else {
            	wrapAndThrowStorageException(e, "Error while removing entity, transaction not active");
            }
        } else {
        	//registers the tx needs rollback...
			tx.setRollbackOnly();
        	wrapAndThrowStorageException(e, "Error while removing entity");
		}
	}

	/**wraps throwables in StorageException
	 * @param e the throwable
	 * @param message the message
	 * @throws StorageException
	 */
	private void wrapAndThrowStorageException(Throwable e, String message)
			throws StorageException {
		// A StorageException is rethrown unchanged to keep its subtype; anything else is wrapped.
		if (e instanceof StorageException) {
			throw (StorageException) e;
		}
		throw new StorageException(message, e);
	}

	/**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public <T> T executeQuerySingleResult(String queryString, QueryParamBuilder queryParamBuilder) throws StorageException {
        return executeQuerySingleResult(queryString, queryParamBuilder.build());
    }

    /**
     * {@inheritDoc}
     */
    public <T> T executeQuerySingleResult(String queryString, Map<String,Object> queryParameters) throws StorageException {
        List<T> result = executeQueryListResult(queryString, queryParameters);
        final int resultSize = result.size();
        // Zero rows give null and more than one row gives a StorageException. All rows are fetched
        // before they are counted.
        if (resultSize == 1) {
            return result.get(0);
        } else if (resultSize == 0) {
            return null;
        } else {
            throw new StorageException("Expected one result and more found: " + resultSize);
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> executeQueryListResult(String queryString, Map<String,Object> queryParameters) {
        // -1 means no limit and no offset, since only positive values are applied to the query.
        return executeQueryListResult(queryString, queryParameters, -1);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> executeQueryListResult(String queryString, QueryParamBuilder queryParamBuilder) {
        return executeQueryListResult(queryString, queryParamBuilder.build(), -1);
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> executeQueryListResult(String queryString, Map<String,Object> queryParameters, int nrOfResults) {
        return executeQueryListResult(queryString, queryParameters, nrOfResults, -1);
    }

    /**
     * {@inheritDoc}
     */
    public <T> List<T> executeQueryListResult(String queryString, Map<String,Object> queryParameters, int nrOfResults, int startPosition) {
        ActionTimer actionTimer = actionTimerFactory.createTimer();
        actionTimer.startAction("Query List Result");
        boolean inTransaction = false;
        EntityManager em;
        // A supplied manager is used without starting a transaction, counts toward the flush
        // interval and is left open. A fresh manager is closed in finally.
        if (entityManager != null) {
        	inTransaction = true;
        	em = getEntityManager();
        	//we don't need to check if the session needs flush when not in tx because
        	//it will be closed anyway then.
        	handleFlushInterval();
        } else {
        	em = getEntityManager();
        }
        Query query = em.createQuery(queryString);
        try {
	        if (nrOfResults > 0) {
	            query.setMaxResults(nrOfResults);
	        }
	        // Zero and negative start positions both read from the first row.
	        if (startPosition > 0) {
	        	query.setFirstResult(startPosition);	
	        }
	        for (Map.Entry<String, Object> entry : queryParameters.entrySet()) {
	            query.setParameter(entry.getKey(), entry.getValue());
	        }
	        List<T> results = (List<T>) query.getResultList();
	        // The timer is reported only when the query succeeds.
	        actionTimer.stopAndReportAction("Query List Result");
	        return results;
        } finally {
        	if (!inTransaction){
        		em.close();
        	}
        }
    }

    /**
     * {@inheritDoc}
     */
    public int executeQueryUpdate(String queryString, Map<String,Object> queryParameters) throws StorageException {
    	EntityManager em = getEntityManager();
        // Parameters are bound before deciding whether to begin a transaction.
        Query query = em.createQuery(queryString);
        for (Map.Entry<String, Object> entry : queryParameters.entrySet()) {
            query.setParameter(entry.getKey(), entry.getValue());
        }
        EntityTransaction tx = em.getTransaction();
        boolean isolatedTransaction = !tx.isActive();
        try {
            if (isolatedTransaction) {
                tx.begin();
            } else {
            	//we don't need to check if the session needs flush when it's an isolated transaction because
            	//it will be closed anyway then.
            	handleFlushInterval();
            }
            // Returns the number of rows affected by the update or delete.
            int result = query.executeUpdate();
            if (isolatedTransaction) {
                tx.commit();
            }
            return result;
        } catch (Throwable e) {
            // Same rollback rules as handleExceptions, except that every throwable is wrapped,
            // even a StorageException.
            if (isolatedTransaction) {
                if (tx.isActive()) {
                    tx.setRollbackOnly();
                    tx.rollback();
                    throw new StorageException("Rollback took place, didn't removed.", e);
                } else {
                    throw new StorageException(e);
                }
            } else {
            	//registers the tx needs rollback...
    			tx.setRollbackOnly();
            	throw new StorageException("Unable to remove data entity", e);
            }
        } finally { 	
        	if (isolatedTransaction) {
            	em.close();
            }
        }
    }

}
