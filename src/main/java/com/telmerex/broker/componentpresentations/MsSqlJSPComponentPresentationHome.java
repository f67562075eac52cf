package com.telmerex.broker.componentpresentations;

/**
 * A home implementation for SQL Server Native XML Data Store for JSP to store
 * and access JSP ComponentPresentations.
 */
@Deprecated
public class MsSqlJSPComponentPresentationHome extends SQLJSPComponentPresentationHome
{

}
