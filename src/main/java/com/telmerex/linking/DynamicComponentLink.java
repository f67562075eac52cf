package com.telmerex.linking;

/**
 * Links to a component as presented with a given template: to a page presenting it with that template.
 */
public class DynamicComponentLink {

    private final ComponentLink componentLink;

    public DynamicComponentLink(int publicationId) {
        this.componentLink = new ComponentLink(publicationId);
    }

    public Link getLink(String pageURI, String componentURI, String templateURI, String linkAttributes, String linkText, boolean textOnFail) {
        return new Link(componentLink.resolve(pageURI, componentURI, templateURI, true, false), linkAttributes, linkText, textOnFail);
    }
}
