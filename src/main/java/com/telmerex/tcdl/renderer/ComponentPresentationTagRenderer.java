/*
 * Renderer that places a component presentation's content into the tag body. The three setters
 * receive the tag attributes; doStartTag fetches the content through
 * ComponentPresentationAssembler for the item currently held in the context, and doEndTag returns
 * the body unchanged.
 */
package com.telmerex.tcdl.renderer;

import com.telmerex.dynamiccontent.ComponentPresentationAssembler;
import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.TCDLTransformerException;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TagRenderer;
import com.telmerex.tcdl.TransformContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentPresentationTagRenderer implements TagRenderer {

    private boolean isEmbedded;
    private String componentURI;
    private String templateURI;

    private static final Logger log = LoggerFactory.getLogger(ComponentPresentationTagRenderer.class);

    public void setRequiredComponentURI(String componentURI) {
        this.componentURI = componentURI;
    }

    public void setRequiredTemplateURI(String templateURI) {
        this.templateURI = templateURI;
    }

    public void setRequiredType(String type) {
        // Only the exact, case-sensitive value "Embedded" sets the flag; any other value, or null,
        // leaves it false.
        this.isEmbedded = "Embedded".equals(type);
    }

    @Override
    public int doStartTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target) throws TCDLTransformerException {
        // Content is fetched only when the type is not "Embedded"; for that type the body passes
        // through untouched.
        if (!isEmbedded) {
            // TODO you could make some inter-component verification to avoid loops
            final String itemURI = context.getItemURI();
            log.debug("Rendering embedded ComponentPresentation componentURI: " + componentURI
                    + " and template: " + templateURI);
            // A new assembler is created for each tag, using the item URI from the context; the
            // context's render parameters are passed along with the component and template URIs.
            ComponentPresentationAssembler cpAssembler = new ComponentPresentationAssembler(itemURI);
            String result = cpAssembler.getContent(componentURI, templateURI, context.getRenderParameters());
            // The result is appended after whatever the body already holds.
            tagBody.append(result);
        }
        return 0;
    }

    @Override
    public String doEndTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target) throws TCDLTransformerException {
        return tagBody.toString();
    }

    @Override
    public boolean requiresCodeBlock(TransformContext context, OutputDocument target, Tag tag) {
        return false;
    }
}
