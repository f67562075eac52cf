package com.telmerex.broker.componentpresentations;

/**
 * A base class for scripted component presentations, i.e. ASP and JSP Component Presentations.
 */
public class ScriptedComponentPresentationImpl extends ComponentPresentationImpl
{
    /**
     * Both constructors only forward to ComponentPresentationImpl. This class adds no state, so
     * scripted types differ only by class.
     */
    public ScriptedComponentPresentationImpl(int publicationId, int componentId, int templateId, String content)
    {
        super(publicationId, componentId, templateId, content);
    }

    public ScriptedComponentPresentationImpl(int publicationId, int componentId, int templateId, String content, String fileLocation)
    {
        super(publicationId, componentId, templateId, content, fileLocation);
    }
}
