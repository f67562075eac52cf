package com.telmerex.tcdl;

/**
 * A tag handler that is told when the processing of a document starts and ends.
 */
public interface TagMetaEventListener {

    void startDocument(TransformContext context, OutputDocument target) throws TCDLTransformerException;

    void endDocument(TransformContext context, OutputDocument target) throws TCDLTransformerException;
}
