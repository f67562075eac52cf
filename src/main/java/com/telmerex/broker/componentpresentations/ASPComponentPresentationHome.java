package com.telmerex.broker.componentpresentations;

/**
 * Legacy home of ASP and ASCX component presentations.
 */
@Deprecated
public interface ASPComponentPresentationHome extends ScriptedComponentPresentationHome {
}
