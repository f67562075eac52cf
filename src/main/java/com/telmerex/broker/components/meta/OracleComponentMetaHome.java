/*
 * Wraps the query with a ROWNUM limit: maxResults 5 gives "ROWNUM<6", at most five rows.
 */
package com.telmerex.broker.components.meta;

/**
 * @deprecated
 */
@Deprecated
public class OracleComponentMetaHome 
	extends SQLComponentMetaHome 
{

	protected String maxQuery(StringBuffer query, int maxResults)
	{
		query.insert(0, "SELECT ITEM_REFERENCE_ID FROM (SELECT DISTINCT * FROM ITEMS ");
		query.append(") WHERE ROWNUM<" + (maxResults + 1));
		return query.toString();
	}
}
