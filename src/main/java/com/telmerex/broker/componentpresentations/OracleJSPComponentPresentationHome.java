package com.telmerex.broker.componentpresentations;

/**
 * A home implementation for the Oracle Content Store to store and access
 * JSP ComponentPresentations.
 */
@Deprecated
public class OracleJSPComponentPresentationHome extends SQLJSPComponentPresentationHome
{

}
