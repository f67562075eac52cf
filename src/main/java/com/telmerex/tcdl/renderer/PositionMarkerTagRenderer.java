/*
 * Renderer that sets a named bookmark in the output document where the tag occurs and leaves its
 * body unchanged.
 */
package com.telmerex.tcdl.renderer;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.TCDLTransformerException;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TagRenderer;
import com.telmerex.tcdl.TransformContext;

public class PositionMarkerTagRenderer implements TagRenderer {

    String identifier = null;
    boolean useCodeMarker;
    /**
     * Records whether the useCodeMarker attribute was given at all, so an explicit "false" can be
     * told apart from an absent attribute.
     */
    boolean codeMarkerParameterSet = false;

    public void setUseCodeMarker(String codeMarker) {
        this.codeMarkerParameterSet = true;
        this.useCodeMarker = "true".equalsIgnoreCase(codeMarker);
    }

    public void setRequiredSection(String identifier) {
        this.identifier = identifier;
    }

    @Override
    public int doStartTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target)
            throws TCDLTransformerException {
        // An explicit attribute wins; otherwise the flag follows whether the context reports the
        // tag body as a code block. Example: useCodeMarker="FALSE" gives false even inside a code
        // block, because the value is not "true" ignoring case.
        target.setBookmark(identifier, codeMarkerParameterSet ? useCodeMarker : context.isTagBodyCodeBlock());
        return 0;
    }

    @Override
    public String doEndTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target)
            throws TCDLTransformerException {
        return tagBody.toString();
    }

    @Override
    public boolean requiresCodeBlock(TransformContext context, OutputDocument target, Tag tag) {
        return false;
    }
}
