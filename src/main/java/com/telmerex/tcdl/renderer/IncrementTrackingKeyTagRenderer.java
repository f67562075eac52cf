/*
 * Renderer that increments a named tracking key for the context's user, scoped to a component when
 * a URI is given, saves the change, and outputs nothing.
 */
package com.telmerex.tcdl.renderer;

import com.telmerex.personalization.TrackingKeys;
import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.TCDLTransformerException;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TagRenderer;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.user.User;

public class IncrementTrackingKeyTagRenderer implements TagRenderer {

    private String name;
    private String componentURI;


    public void setRequiredName(String name) {
        this.name = name;
    }

    public void setTcmURI(String componentURI) {
        this.componentURI = componentURI;
    }

    @Override
    public int doStartTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target)
            throws TCDLTransformerException {

        // When the context has no "user" property this is null, and it is passed to TrackingKeys
        // as is.
        User user = (User) context.getProperty("user", null);
        TrackingKeys trackingKeys = new TrackingKeys(user);
        // A null URI and an empty URI both lead to the increment that uses the key name alone.
        if (componentURI != null && !"".equals(componentURI)) {
            trackingKeys.incrementKey(name, componentURI);
        } else {
            trackingKeys.incrementKey(name);
        }
        // The update runs once for each rendering of the tag, straight after its single increment.
        trackingKeys.executeUpdate();
        // Returns 1 and an empty end result, like CommentTagRenderer, so the tag adds no markup.
        return 1;
    }

    @Override
    public String doEndTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target)
            throws TCDLTransformerException {
        return "";
    }

    @Override
    public boolean requiresCodeBlock(TransformContext context, OutputDocument target, Tag tag) {
        return false;
    }

}
