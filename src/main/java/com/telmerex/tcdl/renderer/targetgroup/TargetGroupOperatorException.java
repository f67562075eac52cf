package com.telmerex.tcdl.renderer.targetgroup;

import com.telmerex.EmbeddingException;

/**
 * Exception thrown when an operator in a tcdl:condition tag is not supported.
 */
public class TargetGroupOperatorException extends EmbeddingException
{
    /**
     * Thrown by OperatorEvaluationContext when it gets no strategy for the condition's operator.
     */
    public TargetGroupOperatorException(String message)
    {
        super(message);
    }

    public TargetGroupOperatorException(Throwable embedded)
    {
        super(embedded);
    }

    public TargetGroupOperatorException(String message, Throwable embedded)
    {
        super(message, embedded);
    }
}
