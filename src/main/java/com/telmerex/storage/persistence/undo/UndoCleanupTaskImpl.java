/*
 * Deletes undo transactions older than a configured number of days. Each run computes a cutoff and
 * asks the undo transaction DAO for transactions created before it. Each one found is passed to
 * the undo service for cleaning. The prune period must be set before runs start; until then it is
 * zero days.
 */
package com.telmerex.storage.persistence.undo;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.undo.UndoTransactionDAO;
import com.telmerex.storage.model.undo.UndoTransaction;
import com.telmerex.storage.undo.UndoService;
import com.telmerex.storage.undo.UndoServiceFactory;
import com.telmerex.storage.util.DAOUtil;

import java.util.Calendar;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
class UndoCleanupTaskImpl implements UndoCleanupTask
{
	private static final Logger LOG = LoggerFactory.getLogger(UndoCleanupTaskImpl.class);
	private int prunePeriod;

	@Override
	public void setPrunePeriod(final int prunePeriod)
	{
		this.prunePeriod = prunePeriod;
	}

	@Override
	public void run()
	{
		LOG.info("Cleaning up old undo data");

		try
		{
			final UndoService undoService = UndoServiceFactory.getUndoService();
			final UndoTransactionDAO undoTransactionDAO =
					(UndoTransactionDAO) DAOUtil.getRightDAO("internal_cd_undo_db",
					                                         UndoTypeMapping.UNDO_TRANSACTION.getConfigurationName());

			final Calendar cal = Calendar.getInstance();
			// The cutoff is now minus prunePeriod days: a value of 7 keeps only the last seven
			// days, and zero makes every transaction created before this instant eligible.
			cal.add(Calendar.DAY_OF_MONTH, -prunePeriod);

			final List<UndoTransaction> transactions = undoTransactionDAO.getTransactionsOlderThan(cal.getTime());
			LOG.debug("Found {} undo transactions to delete", transactions.size());

			// A StorageException or UndoHandlingException from any transaction ends the loop; the
			// remaining transactions are left for the next run. Other exceptions propagate out of
			// run.
			for (final UndoTransaction transaction : transactions)
			{
				undoService.cleanOldUndoTransaction(transaction);
			}
		}
		catch (StorageException e)
		{
			LOG.error("Error while cleaning up old undo data", e);
		}
		catch (UndoHandlingException e)
		{
			LOG.error("Error while cleaning up old undo data", e);
		}
		finally
		{
			LOG.info("Finished cleaning up old undo data");
		}
	}
}
