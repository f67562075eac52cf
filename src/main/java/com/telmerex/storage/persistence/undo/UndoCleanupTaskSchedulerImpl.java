/*
 * Runs the injected cleanup task periodically on a Spring thread pool scheduler. The constructor
 * sets thread naming, waiting for tasks on shutdown, silent discarding of rejected tasks and
 * logging of task errors. scheduleUndoCleanupTask then sets the task's prune period and registers
 * the task with a periodic trigger.
 */
package com.telmerex.storage.persistence.undo;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.support.PeriodicTrigger;
import org.springframework.stereotype.Component;
import org.springframework.util.ErrorHandler;

@Component
final class UndoCleanupTaskSchedulerImpl extends ThreadPoolTaskScheduler implements UndoCleanupTaskScheduler
{
	private static final Logger LOG = LoggerFactory.getLogger(UndoCleanupTaskSchedulerImpl.class);
	private static final String UNDO_CLEANUP_THREAD_PREFIX = "UndoCleanup";

	@Autowired
	private UndoCleanupTask undoCleanupTask;

	public UndoCleanupTaskSchedulerImpl()
	{
		setThreadNamePrefix(UNDO_CLEANUP_THREAD_PREFIX);
		// A cleanup run that is in progress at shutdown is allowed to finish.
		setWaitForTasksToCompleteOnShutdown(true);

		//Silently discard rejected tasks
		setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());

		// Exceptions escaping the task are only logged and not rethrown, so the periodic schedule
		// keeps going after a failed run.
		setErrorHandler(new ErrorHandler()
		{
			@Override
			public void handleError(final Throwable t)
			{
				LOG.error("Exception while running undo cleanup", t);
			}
		});
	}

	@Override
	public void scheduleUndoCleanupTask(final long purgeInterval, final int prunePeriod)
	{
		LOG.info("Scheduling undo cleanup task with purgeInterval = {} ms, prunePeriod = {} days", purgeInterval,
		         prunePeriod);

		// The period is set before scheduling so the first run already uses it. The one injected
		// task is shared, so a second call also changes the period for schedules made earlier.
		undoCleanupTask.setPrunePeriod(prunePeriod);

		try
		{
			// purgeInterval is read in milliseconds, the trigger's default unit, and by default
			// each wait is measured from the end of the previous run.
			schedule(undoCleanupTask, new PeriodicTrigger(purgeInterval));
		}
		catch (RejectedExecutionException e)
		{
			LOG.error("Unable to schedule UndoCleanupTask", e);
		}
	}
}
