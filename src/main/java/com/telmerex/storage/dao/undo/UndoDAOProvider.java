package com.telmerex.storage.dao.undo;

/**
 * Provides the DAO interfaces supported for undo.
 */
public interface UndoDAOProvider
{
	/**
	 * Returns the DAO interfaces that take part in undo.
	 */
	public Class<?>[] getSupportedInterfaces();
}
