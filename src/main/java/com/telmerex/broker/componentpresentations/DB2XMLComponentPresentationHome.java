package com.telmerex.broker.componentpresentations;

/**
 * A home implementation for Native XML Data Store for DB2 to store and access
 * XML ComponentPresentations.
 */
@Deprecated
public class DB2XMLComponentPresentationHome extends SQLXMLComponentPresentationHome
{

}
