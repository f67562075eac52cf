/*
 * Adds only a default folder name constant and its getter; everything else comes from
 * ComponentMetaHomeBaseLegacy.
 */
package com.telmerex.broker.components.meta;

/**
 * @deprecated
 */
@Deprecated
public class XMLFileComponentMetaHome
	extends ComponentMetaHomeBaseLegacy
{
	public static final String DEFAULT_FOLDER_NAME = "componentmeta";


	public String getDefaultFolderName()
	{
		return DEFAULT_FOLDER_NAME;
	}
}
