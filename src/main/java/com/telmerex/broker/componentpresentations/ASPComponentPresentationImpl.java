package com.telmerex.broker.componentpresentations;

import com.telmerex.dcp.ASPComponentPresentation;

/**
 * A component presentation whose content is an ASP script.
 */
public class ASPComponentPresentationImpl extends ScriptedComponentPresentationImpl implements ASPComponentPresentation {

    public ASPComponentPresentationImpl(int publicationId, int componentId, int componentTemplateId, String content) {
        super(publicationId, componentId, componentTemplateId, content);
    }
}
