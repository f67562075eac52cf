package com.telmerex.broker.componentpresentations;

/**
 * XML ComponentPresentationHome implementations are responsible for the retrieval
 * of XML content, i.e. content stored as XML content in the underlying data stores.
 */
@Deprecated
public interface XMLComponentPresentationHome extends ComponentPresentationHome
{
}
