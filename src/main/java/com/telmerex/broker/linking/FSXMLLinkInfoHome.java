package com.telmerex.broker.linking;

/**
 * LinkInfoHome variant using the XML file extension
 * @deprecated This class is not supported anymore.
 */
@Deprecated
public class FSXMLLinkInfoHome extends LinkInfoHomeBaseLegacy
{
	public FSXMLLinkInfoHome()
	{
	}

	/**
	 * The returned extension includes the leading dot.
	 */
	public String getFileExtension()
	{
		return ".xml";
	}
	
	
}
