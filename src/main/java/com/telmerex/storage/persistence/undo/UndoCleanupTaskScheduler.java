/*
 * Contract for scheduling the undo cleanup task with an interval and a prune period.
 */
package com.telmerex.storage.persistence.undo;

interface UndoCleanupTaskScheduler
{
	void scheduleUndoCleanupTask(long purgeInterval, int prunePeriod);
}
