package com.telmerex.storage.persistence.undo;

/**
 * Maps undo types to their configuration names.
 * This is used by DAOUtil.getRightDAO() function to load storage specific implementations
 * of data access objects
 */
public enum UndoTypeMapping
{
	/**
	 * These strings select the DAO configuration. UndoCleanupTaskImpl passes UNDO_TRANSACTION's
	 * name to DAOUtil.getRightDAO, so renaming a value changes which DAO is loaded.
	 */
	UNDO_TRANSACTION("UndoTransaction"),
	UNDO_LOG_ITEM("UndoLogItem"),
	EXTENSION_DATA("ExtensionData");

	private final String configurationName;

	private UndoTypeMapping(final String configurationName)
	{
		this.configurationName = configurationName;
	}

	/**
	 * Configuration name of the undo type
	 */
	public String getConfigurationName()
	{
		return configurationName;
	}
}
