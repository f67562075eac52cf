/*
 * Renderer whose tag produces no output: the end tag returns an empty string whatever the body
 * holds.
 */
package com.telmerex.tcdl.renderer;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.TCDLTransformerException;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TagRenderer;
import com.telmerex.tcdl.TransformContext;

public class CommentTagRenderer implements TagRenderer {

    @Override
    public int doStartTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target) throws TCDLTransformerException {
        // Returns 1, whereas the renderers that keep their body return 0; the end result is empty
        // in either case.
        return 1;
    }

    @Override
    public String doEndTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target) throws TCDLTransformerException {
        return "";
    }

    @Override
    public boolean requiresCodeBlock(TransformContext context, OutputDocument target, Tag tag) {
        return false;
    }

}
