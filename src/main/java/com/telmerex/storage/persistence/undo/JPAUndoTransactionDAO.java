/*
 * Persists undo transactions and answers ordering questions about them by creation date. Besides
 * create, lookup by transaction id, update and a bulk delete, it joins undo log items to
 * transactions on transaction id. The join finds, for one object key, the transactions that
 * touched it after or before a given transaction. It also lists transactions older than a cutoff,
 * which the cleanup task in this package uses. Every query is a JPQL string with named parameters
 * passed through the base JPA DAO.
 */
package com.telmerex.storage.persistence.undo;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.undo.UndoTransactionDAO;
import com.telmerex.storage.model.undo.UndoLogItem;
import com.telmerex.storage.model.undo.UndoTransaction;
import com.telmerex.storage.persistence.JPABaseDAO;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("JPAUndoTransactionDAO")
@Scope("prototype")
public class JPAUndoTransactionDAO extends JPABaseDAO implements UndoTransactionDAO
{

	private final Logger log = LoggerFactory.getLogger(JPAUndoTransactionDAO.class);

	public JPAUndoTransactionDAO(final String storageId, final EntityManagerFactory entityManagerFactory,
	                             final String persistenceUnitName)
	{
		super(storageId, entityManagerFactory, persistenceUnitName);
	}

	public JPAUndoTransactionDAO(final String storageId, final EntityManagerFactory entityManagerFactory,
	                             final EntityManager entityManager, final String persistenceUnitName)
	{
		super(storageId, entityManagerFactory, entityManager, persistenceUnitName);
	}

	@Override
	public UndoTransaction store(final UndoTransaction undoTransaction) throws StorageException
	{
		log.debug("Storing UndoTransaction: {}.", undoTransaction);
		return (UndoTransaction) super.create(undoTransaction);
	}

	@Override
	public UndoTransaction findByPrimaryKey(final String transactionId) throws StorageException
	{
		log.debug("Retrieving UndoTransaction by transactionId: {}.", transactionId);
		StringBuilder buf = new StringBuilder();
		buf.append("select ut from UndoTransaction ut ");
		buf.append("where ut.transactionId=:id");

		final Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("id", transactionId);
		// Transaction id alone identifies an undo transaction, so a single result is requested.
		return (UndoTransaction) super.executeQuerySingleResult(buf.toString(), queryParams);
	}

	@Override
	public UndoTransaction update(final UndoTransaction undoTransaction) throws StorageException
	{
		log.debug("Updating UndoTransaction: {}.", undoTransaction);
		return (UndoTransaction) super.update(undoTransaction);
	}

	@Override
	public void remove(UndoTransaction transactionId)
			throws StorageException
	{
		log.debug("Removing UndoTransaction by transactionId: {}.", transactionId);
		StringBuilder buf = new StringBuilder();
		buf.append("delete from UndoTransaction ut ");
		// Bulk delete that compares the entity itself with the parameter. It runs as an update
		// query, so it acts on the database directly instead of going through the persistence
		// context or the base remove.
		buf.append("where ut = :id");

		final Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("id", transactionId);
		super.executeQueryUpdate(buf.toString(), queryParams);
	}

	@Override
	public List<UndoTransaction> getSubsequentTransactions(final UndoLogItem undoLogItem,
	                                                       final UndoTransaction undoTransaction)
	{
		// Both arguments must be non-null, since their getters feed this log line and the query
		// parameters.
		log.debug("Checking if log item ({}) is modified in subsequent transaction to ({})",
		          undoLogItem.getObjectKey(), undoTransaction.getTransactionId());

		StringBuilder buf = new StringBuilder();
		buf.append("select ut from UndoLogItem log, UndoTransaction ut ");
		buf.append("where log.transactionId = ut.transactionId ");
		buf.append("and log.objectKey = :objectKey ");
		// Strictly later, so the given transaction and any with an equal creation date are
		// excluded. Example: for transactions T1 < T2 < T3 all touching key k, calling with T2
		// yields [T3], and calling with T1 yields [T3, T2], newest first.
		buf.append("and ut.creationDate > :creationDate ");
		buf.append("order by ut.creationDate DESC");

		Map<String, Object> queryParameters = new HashMap<String, Object>();
		queryParameters.put("objectKey", undoLogItem.getObjectKey());
		queryParameters.put("creationDate", undoTransaction.getCreationDate());
		return super.executeQueryListResult(buf.toString(), queryParameters);
	}

	@Override
	public UndoTransaction getPreviousTransactionForUndoItem(final UndoLogItem undoLogItem,
	                                                   final UndoTransaction undoTransaction)
	{
		log.debug("Checking if log item ({}) is modified in previous transaction to ({})",
		          undoLogItem.getObjectKey(), undoTransaction.getTransactionId());

		StringBuilder buf = new StringBuilder();
		buf.append("select ut from UndoLogItem log, UndoTransaction ut ");
		buf.append("where log.objectKey = :objectKey ");
		buf.append("and log.transactionId = ut.transactionId ");
		buf.append("and ut.creationDate < :creationDate ");
		buf.append("order by ut.creationDate DESC");

		Map<String, Object> queryParameters = new HashMap<String, Object>();
		queryParameters.put("objectKey", undoLogItem.getObjectKey());
		queryParameters.put("creationDate", undoTransaction.getCreationDate());
		//use expectedMatches = 1 to limit query to return only one result
		List<UndoTransaction> previousTransactions = super.executeQueryListResult(buf.toString(), queryParameters, 1);
		// The descending order plus the limit of 1 keeps only the newest earlier transaction: for
		// T1 < T2 < T3 touching key k, T3 gives T2. When nothing earlier touched the key, the list
		// is empty and null is returned.
		if (previousTransactions.size() == 1)
		{
			return previousTransactions.get(0);
		}
		else
		{
			return null;
		}
	}

	@Override
	public List<UndoTransaction> getTransactionsOlderThan(final Date timestamp)
	{
		// Strict less-than, so a transaction created exactly at the cutoff is kept. No order is
		// specified.
		String query = "select ut from UndoTransaction ut where ut.creationDate < :creationDate";
		Map<String, Object> queryParameters = new HashMap<String, Object>();
		queryParameters.put("creationDate", timestamp);
		return super.executeQueryListResult(query, queryParameters);
	}
}
