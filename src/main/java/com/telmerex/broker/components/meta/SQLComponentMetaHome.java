/*
 * Shared base for the SQL-backed legacy homes, holding the mapping from finder field names to
 * column names and a test for date-valued fields.
 */
package com.telmerex.broker.components.meta;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @deprecated
 */
@Deprecated
public abstract class SQLComponentMetaHome
	extends ComponentMetaHomeBaseLegacy
{
	private static Logger log = LoggerFactory.getLogger(SQLComponentMetaHome.class);

	/**
	 * Finder fields missing here, such as categorization and custom metadata, look up as null.
	 */
	static final HashMap paramNames = new HashMap(7);

	static
	{
		paramNames.put(ComponentMetaHome.FIELD_PUBLISH_DATE, "LAST_PUBLISHED_DATE");
		paramNames.put(ComponentMetaHome.FIELD_TITLE, "TITLE");
		paramNames.put(ComponentMetaHome.FIELD_CREATION_DATE, "CREATION_DATE");
		paramNames.put(ComponentMetaHome.FIELD_MODIFIED_DATE, "MODIFICATION_DATE");
		paramNames.put(ComponentMetaHome.FIELD_INITIAL_PUBLISH_DATE, "INITIAL_PUBLICATION_DATE");
		paramNames.put(ComponentMetaHome.FIELD_CATEGORY, "CATEGORY");
		paramNames.put(ComponentMetaHome.FIELD_KEYWORD, "KEYWORD");
		paramNames.put(ComponentMetaHome.FIELD_SCHEMA, "SCHEMA_ID");
		paramNames.put(ComponentMetaHome.FIELD_ID, "ITEM_REFERENCE_ID");
	}

	/**
	 * Hides the field of the same name in ComponentMetaHomeBaseLegacy.
	 */
	public String CATEGORY_KEYWORD_SEPARATOR = "/";

	/**
	 * True only for the creation, modified, publish and initial publish date fields; null or any
	 * other name gives false.
	 */
	static boolean isDateType(String field)
	{
		if (field != null &&
			(field.equals(ComponentMetaHome.FIELD_CREATION_DATE) ||
				field.equals(ComponentMetaHome.FIELD_MODIFIED_DATE) ||
				field.equals(ComponentMetaHome.FIELD_PUBLISH_DATE) ||
				field.equals(ComponentMetaHome.FIELD_INITIAL_PUBLISH_DATE)
			))
			return true;
		return false;
	}
	
}
