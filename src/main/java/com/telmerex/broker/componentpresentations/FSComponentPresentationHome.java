package com.telmerex.broker.componentpresentations;

/**
 * Base class for component presentation homes that store component presentations
 * on the file system.
 */
@Deprecated
public abstract class FSComponentPresentationHome extends ComponentPresentationHomeBaseLegacy
{
}
