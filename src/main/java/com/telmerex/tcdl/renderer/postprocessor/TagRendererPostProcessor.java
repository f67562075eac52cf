package com.telmerex.tcdl.renderer.postprocessor;

import com.telmerex.tcdl.TransformContext;

/**
 * Interface used to create custom postprocessors that get executed for a TagRenderer.
 */
public interface TagRendererPostProcessor
{
    /**
     * Gets the transform context of the TagRenderer it is run for.
     */
    public void execute(TransformContext context);
}
