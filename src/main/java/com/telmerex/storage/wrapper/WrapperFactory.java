/*
 * Abstract contract for factories that wrap a DAO, plus a shared check that a DAO implements one
 * of the subclass's supported interfaces.
 */
package com.telmerex.storage.wrapper;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.storage.DAOProperties;
import com.telmerex.storage.dao.BaseDAO;

/** Wrapper Factory class. */
public abstract class WrapperFactory
{

	public abstract void configure()
		throws ConfigurationException;

	public abstract BaseDAO wrapDAO(BaseDAO daoToWrap, DAOProperties properties)
		throws StorageException;

	public abstract Class[] getSupportedInterface();

	public abstract boolean isWrapperConfigured();

	/**
	 * Returns true at the first supported class the dao is an instance of; an empty array or a
	 * null dao gives false.
	 */
	protected boolean checkDAOSupported(BaseDAO dao)
	{
		Class claze = null;
		Class[] supportedInterfaces = this.getSupportedInterface();
		for (int i = 0; i < supportedInterfaces.length; i++)
		{
			claze = supportedInterfaces[i];
			if (claze.isInstance(dao))
			{
				return true;
			}
		}
		return false;
	}
}
