/*
 * Wraps the query in TOP n: maxResults 10 gives "SELECT DISTINCT TOP 10 * FROM ITEMS…)
 * DERIVEDTBL", mutating the buffer.
 */
package com.telmerex.broker.components.meta;

/**
 * @deprecated
 */
@Deprecated
public class MsSqlComponentMetaHome 
	extends SQLComponentMetaHome 
{

	protected String maxQuery(StringBuffer query, int maxResults)
	{
		query.insert(0, "SELECT  ITEM_REFERENCE_ID FROM (SELECT DISTINCT TOP " + maxResults + " * FROM ITEMS");
		query.append(") DERIVEDTBL");
		return query.toString();
	}

}
