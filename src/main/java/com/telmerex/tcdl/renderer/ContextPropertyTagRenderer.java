/*
 * Renderer that either writes or reads a named context property. With a non-empty value it stores
 * that value as a global property and leaves the body as it is. Otherwise it appends the
 * property's current value to the body, or an empty string if the property is absent.
 */
package com.telmerex.tcdl.renderer;

import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.TCDLTransformerException;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TagRenderer;
import com.telmerex.tcdl.TransformContext;

public class ContextPropertyTagRenderer implements TagRenderer {
    private String name;
    private String value;

    public void setRequiredName(String name) {
        this.name = name;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public int doStartTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target) throws TCDLTransformerException {
        // An empty value is treated as absent, so this tag cannot set a property to the empty
        // string; it reads the property instead.
        if (value != null && value.length() != 0) {
            context.setGlobalProperty(name, value);
        } else {
            // The cast assumes the stored property is a String; any other type throws
            // ClassCastException.
            tagBody.append((String) context.getProperty(name, ""));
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
