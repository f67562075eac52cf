package com.telmerex.broker.componentpresentations;

/**
 * A home implementation for ASP Oracle Content Store to store and access ASP
 * ComponentPresentations.
 */
@Deprecated
public class OracleASPComponentPresentationHome extends SQLASPComponentPresentationHome
{

}
