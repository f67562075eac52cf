package com.telmerex.broker.componentpresentations;

/**
 * Java Server Pages ComponentPresentationHome is responsible for storing and retrieving
 * ComponentPresentation objects that contain JSP xml markup.
 */
@Deprecated
public interface JSPComponentPresentationHome extends ScriptedComponentPresentationHome
{
}
