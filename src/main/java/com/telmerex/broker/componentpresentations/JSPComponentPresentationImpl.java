package com.telmerex.broker.componentpresentations;

import com.telmerex.dcp.JSPComponentPresentation;

/**
 * JSP Implementation of the JSPComponentPresentation, representing content that consists
 * of JSP markup (including reference links and JSP tag libraries).
 */
public class JSPComponentPresentationImpl extends ScriptedComponentPresentationImpl implements JSPComponentPresentation
{
    /**
     * Forwards with a null file location, so the content string is the only body given.
     */
    public JSPComponentPresentationImpl(int publicationId, int componentId, int componentTemplateId, String content)
    {
        this(publicationId, componentId, componentTemplateId, content, null);
        
    }

    /**
     * Only forwards to the scripted base class. This class adds no state of its own.
     */
    public JSPComponentPresentationImpl(int publicationId, int componentId, int componentTemplateId, String content, String fileLocation)
    {
        super(publicationId, componentId, componentTemplateId, content, fileLocation);
    }
}
