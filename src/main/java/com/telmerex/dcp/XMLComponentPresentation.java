package com.telmerex.dcp;

import org.w3c.dom.Document;

/**
 * A component presentation whose content is XML, to be rendered with the XSLT of its component template.
 */
public interface XMLComponentPresentation extends ComponentPresentation {

    /**
     * Gets the XML content as text.
     *
     * @param track whether reading the content counts as a tracked visit of the component
     * @return the content
     */
    String getContent(boolean track);

    /**
     * Gets the XML content as a DOM document.
     *
     * @return the document, or null when the content cannot be parsed
     */
    Document getContentDOM();
}
