package com.telmerex.web.context;

/**
 * The context of a request for a page: the site (presentation) it is made for and the page.
 */
public class Context {

    private final String siteIdentifier;

    private final int pageId;

    private final int publicationId;

    public Context(String siteIdentifier, int pageId, int publicationId) {
        this.siteIdentifier = siteIdentifier;
        this.pageId = pageId;
        this.publicationId = publicationId;
    }

    public String getSiteIdentifier() {
        return siteIdentifier;
    }

    public int getPageId() {
        return pageId;
    }

    public int getPublicationId() {
        return publicationId;
    }
}
