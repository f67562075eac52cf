package com.telmerex.dcp;

/**
 * A component presentation: the content that a component template rendered from a component.
 */
public interface ComponentPresentation {

    int getPublicationId();

    int getComponentId();

    int getComponentTemplateId();

    /**
     * Gets the rendered content.
     *
     * @return the content
     */
    String getContent();

    /**
     * Gets the location of the presentation's file, for presentations that are executed from a file (e.g. JSP).
     *
     * @return the file location, or null
     */
    String getFileLocation();

    /**
     * Tells whether the content holds dynamic (TCDL) markup that has to be rendered at request time.
     *
     * @return true for dynamic content
     */
    boolean isDynamic();
}
