package com.telmerex.broker.componentpresentations;

/**
 * ASP.NET User Controls Oracle Content Store implementation for ASCXComponentPresentation
 * objects with markup stored in a content store.
 */
@Deprecated
public class OracleASCXComponentPresentationHome extends SQLASCXComponentPresentationHome
{

}
