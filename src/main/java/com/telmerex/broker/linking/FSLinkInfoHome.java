package com.telmerex.broker.linking;

/**
 * Abstract LinkInfoHome base for file system based link info
 * @deprecated This class is not supported anymore.
 */
@Deprecated
public abstract class FSLinkInfoHome extends LinkInfoHomeBaseLegacy
{
	/** Name of the default folder containing file based link info */
	protected static final String DEFAULT_FOLDER_NAME = "linkinfo";	
	
	/** Name of the subfolder containing the page link infos */
	protected static final String PAGE_FOLDER_NAME = "pages";
	
	/** Name of the subfolder containing the component link infos */
	protected static final String COMPONENT_FOLDER_NAME = "components";
	
	public FSLinkInfoHome()
	{	
	}

	/**
	 * Base folder only. Page and component link info go in the subfolders named by
	 * PAGE_FOLDER_NAME and COMPONENT_FOLDER_NAME.
	 */
	public String getDefaultFolderName()
	{
		return DEFAULT_FOLDER_NAME;
	}
	
}
