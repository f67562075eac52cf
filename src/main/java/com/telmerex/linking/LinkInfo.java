package com.telmerex.linking;

/**
 * A link from a page to a component presentation placed on it: the page, the component and template, the
 * template's priority and the position of the presentation on the page.
 */
public interface LinkInfo {

    int getPublicationId();

    int getPageId();

    int getComponentId();

    int getComponentTemplateId();

    /**
     * Gets the priority of the component template, used to choose the link target among a component's
     * presentations.
     *
     * @return the template priority
     */
    int getComponentTemplatePriority();

    /**
     * Gets the position of the component presentation on the page, used as the link anchor.
     *
     * @return the anchor
     */
    int getAnchor();

    /**
     * Gets the URL of the page.
     *
     * @return the page URL
     */
    String getPageURL();
}
