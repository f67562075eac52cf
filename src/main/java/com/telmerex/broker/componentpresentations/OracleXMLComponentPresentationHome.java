package com.telmerex.broker.componentpresentations;

/**
 * A home implementation for the Oracle Content Store to store and access
 * XML ComponentPresentations.
 */
@Deprecated
public class OracleXMLComponentPresentationHome extends SQLXMLComponentPresentationHome
{

}
