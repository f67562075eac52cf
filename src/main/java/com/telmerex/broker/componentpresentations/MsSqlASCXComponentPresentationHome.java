package com.telmerex.broker.componentpresentations;

/**
 * ASP.NET User Controls Native XML Data Store implementation for ASPComponentPresentation
 * objects with markup stored in a data store.
 */
@Deprecated
public class MsSqlASCXComponentPresentationHome extends SQLASCXComponentPresentationHome
{

}
