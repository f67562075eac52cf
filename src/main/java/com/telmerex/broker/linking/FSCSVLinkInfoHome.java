package com.telmerex.broker.linking;

/**
 * LinkInfoHome variant using the CSV file extension
 * @deprecated This class is not supported anymore.
 */
@Deprecated
public class FSCSVLinkInfoHome extends LinkInfoHomeBaseLegacy
{
	public FSCSVLinkInfoHome()
	{
	}

	/**
	 * The returned extension includes the leading dot.
	 */
	public String getFileExtension()
	{
		return ".csv";
	}
	
	
}
