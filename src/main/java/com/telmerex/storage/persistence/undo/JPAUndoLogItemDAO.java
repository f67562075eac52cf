/*
 * Stores, looks up, updates and deletes undo log items through the base JPA DAO. An item is
 * identified by a transaction id together with an object key. One transaction can own many items,
 * and findByTransactionId returns them as a list. Queries are built as JPQL strings whose named
 * parameters are bound through a map. Registered as a prototype-scoped Spring component.
 */
package com.telmerex.storage.persistence.undo;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.undo.UndoLogItemDAO;
import com.telmerex.storage.model.undo.UndoLogItem;
import com.telmerex.storage.persistence.JPABaseDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("JPAUndoLogItemDAO")
@Scope("prototype")
public class JPAUndoLogItemDAO extends JPABaseDAO implements UndoLogItemDAO
{

	private final Logger log = LoggerFactory.getLogger(JPAUndoLogItemDAO.class);

	/**
	 * The two constructors differ only in whether an EntityManager is supplied; the other
	 * arguments go to the base class unchanged.
	 */
	public JPAUndoLogItemDAO(final String storageId, final EntityManagerFactory entityManagerFactory,
	                         final String persistenceUnitName)
	{
		super(storageId, entityManagerFactory, persistenceUnitName);
	}

	public JPAUndoLogItemDAO(final String storageId, final EntityManagerFactory entityManagerFactory,
	                         final EntityManager entityManager, final String persistenceUnitName)
	{
		super(storageId, entityManagerFactory, entityManager, persistenceUnitName);
	}

	@Override
	public UndoLogItem store(final UndoLogItem undoLogItem)
			throws StorageException
	{
		log.debug("Storing UndoLogItem: {}", undoLogItem);
		return (UndoLogItem) super.create(undoLogItem);
	}

	@Override
	public UndoLogItem findByPrimaryKey(final String transactionId, final String objectKey)
			throws StorageException
	{
		log.debug("Retrieving UndoLogItem by transactionId: {}, objectKey: {}.", transactionId, objectKey);
		StringBuilder buf = new StringBuilder();
		buf.append("select uli from UndoLogItem uli ");
		// The parameter names id and key in this string must match the map entries put below.
		buf.append("where uli.transactionId=:id and uli.objectKey=:key");
		final Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("id", transactionId);
		queryParams.put("key", objectKey);
		// Transaction id and object key together identify one item, so a single result is
		// requested.
		return (UndoLogItem) super.executeQuerySingleResult(buf.toString(), queryParams);
	}

	@Override
	public List<UndoLogItem> findByTransactionId(final String transactionId) throws StorageException
	{
		log.debug("Retrieving UndoLogItems by transactionId: {}.", transactionId);
		StringBuilder buf = new StringBuilder();
		buf.append("select uli from UndoLogItem uli ");
		buf.append("where uli.transactionId=:id");
		final Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("id", transactionId);
		// Returns every item logged under the transaction, with no defined order because the query
		// has no order by clause.
		return super.executeQueryListResult(buf.toString(), queryParams);
	}

	@Override
	public UndoLogItem update(final UndoLogItem undoLogItem)
			throws StorageException
	{
		log.debug("Update UndoLogItem with: {}.", undoLogItem);
		return (UndoLogItem) super.update(undoLogItem);
	}

	@Override
	public void remove(UndoLogItem item) throws StorageException
	{
		// item must not be null, since its getters are called for this log message before removal.
		// Unlike extension data, the item is removed directly without first being reloaded by key.
		log.debug("Removing UndoLogItem by transactionId: {}, objectKey: {}.", item.getTransactionId(),
		          item.getObjectKey());
		super.remove(item);
	}
}
