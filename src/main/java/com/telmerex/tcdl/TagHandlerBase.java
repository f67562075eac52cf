package com.telmerex.tcdl;

/**
 * Handles one TCDL tag. The processor creates a handler for each tag, sets the tag's attributes through its
 * {@code setRequiredX(String)} or {@code setX(String)} methods and its nested elements through {@code createX()},
 * {@code addX(..)} or {@code setX(..)}, then calls {@link #doStartTag}, adds the processed body to the tag body
 * unless that returned {@link #SKIP_BODY} (0 has it added), and puts what {@link #doEndTag} returns in the place of
 * the tag.
 */
public interface TagHandlerBase {

    /** Returned by {@link #doStartTag} to leave the body out. */
    int SKIP_BODY = 1;

    int doStartTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target) throws TCDLTransformerException;

    String doEndTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target) throws TCDLTransformerException;

    boolean requiresCodeBlock(TransformContext context, OutputDocument target, Tag tag);
}
