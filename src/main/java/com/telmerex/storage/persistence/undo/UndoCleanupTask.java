/*
 * A runnable cleanup job that is given a prune period before it is scheduled.
 */
package com.telmerex.storage.persistence.undo;

interface UndoCleanupTask extends Runnable
{
	public void setPrunePeriod(int prunePeriod);
}
