package com.telmerex.broker.componentpresentations;

/**
 * A home implementation for SQL Server Native XML Data Store to store and access
 * XML ComponentPresentations.
 */
@Deprecated
public class MsSqlXMLComponentPresentationHome extends SQLXMLComponentPresentationHome
{

}
