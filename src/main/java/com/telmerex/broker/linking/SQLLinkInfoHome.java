package com.telmerex.broker.linking;

/**
 * LinkInfoHome interface implementation to store link info to the SQL database
 * @deprecated This class is not supported anymore.
 */
@Deprecated
public class SQLLinkInfoHome extends LinkInfoHomeBaseLegacy
{
	/**
	 * Adds nothing. All behavior, including which storage is used, comes from the DAO the base
	 * class resolves.
	 */
	public SQLLinkInfoHome()
	{
	}
}
