package com.telmerex.broker.componentpresentations;

/**
 * ComponentPresentationHome implementation that is responsible for retrieving (and caching) markup
 * created in a scripted language, like JSP and ASP components. (Java based scripting or .Net scripting).
 */
@Deprecated
public interface ScriptedComponentPresentationHome extends ComponentPresentationHome
{
}
