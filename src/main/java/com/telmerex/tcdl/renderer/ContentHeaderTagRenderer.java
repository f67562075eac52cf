/*
 * Renderer that copies its URI attribute into the transform context as the current item URI, so
 * tags handled after it that read the context get that item. When tracking is on, it also adds a
 * ContentHeaderTagRendererPostProcessor to the post-processor list kept in the context. The body
 * passes through unchanged.
 */
package com.telmerex.tcdl.renderer;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.TCDLTransformerException;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TagRenderer;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.renderer.postprocessor.ContentHeaderTagRendererPostProcessor;
import com.telmerex.tcdl.renderer.postprocessor.TagRendererPostProcessor;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentHeaderTagRenderer implements TagRenderer {

    private static final Logger log = LoggerFactory.getLogger(ContentHeaderTagRenderer.class);
    private boolean tracked;
    private String itemURI;

    public void setRequiredTcmURI(String itemURI) {
        this.itemURI = itemURI;
    }

    public void setRequiredTracked(String tracked) {
        // Only lowercase "true" enables tracking; "True", any other value or null leaves it off.
        this.tracked = "true".equals(tracked);
    }

    @SuppressWarnings("unchecked")
    @Override
    public int doStartTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target) throws TCDLTransformerException {
        // Set unconditionally, so a missing attribute puts null into the context.
        context.setItemURI(itemURI);
       if (tracked) {
            List<TagRendererPostProcessor> postProcessors =
                    (List<TagRendererPostProcessor>) context.getProperty("tagPostProcessors", null);
            if (postProcessors != null) {
                // One post-processor is added per tracked tag, so a document with two tracked
                // headers registers two.
                postProcessors.add(new ContentHeaderTagRendererPostProcessor());
            } else {
                // A missing list only produces a warning; the tag still renders its body.
                log.warn("Postprocessing list is not defined in Transformation context. No postprocessing will be executed for ContentHeader tag renderer.");
            }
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
