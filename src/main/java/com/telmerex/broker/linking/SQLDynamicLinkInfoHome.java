package com.telmerex.broker.linking;

/**
 * SQL implementation of DynamicLinkInfoHome
 * @deprecated This class is not supported anymore.
 */
@Deprecated
public class SQLDynamicLinkInfoHome extends DynamicLinkInfoHomeBaseLegacy 
{
	/**
	 * Adds nothing. All behavior, including which storage is used, comes from the DAO the base
	 * class resolves.
	 */
	public SQLDynamicLinkInfoHome()
	{
	}
}
