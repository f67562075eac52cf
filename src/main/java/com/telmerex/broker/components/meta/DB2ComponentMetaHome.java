/*
 * Adds only its own logger; all behaviour comes from SQLComponentMetaHome and the legacy base.
 */
package com.telmerex.broker.components.meta;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @deprecated
 */
@Deprecated
public class DB2ComponentMetaHome
	extends SQLComponentMetaHome
{
	private static Logger log = LoggerFactory.getLogger(DB2ComponentMetaHome.class);
}
