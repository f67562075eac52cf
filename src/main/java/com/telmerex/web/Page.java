/*
 * Holds the page and publication ids of a requested page, parsed from a TCM URI or passed in
 * directly, along with its request context; subclasses supply the presentation and the visitor.
 */
package com.telmerex.web;

import com.telmerex.user.User;
import com.telmerex.util.TCMURI;
import com.telmerex.web.context.Context;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A page requested by a visitor, with its request context, its presentation and the visitor.
 */
public abstract class Page {

    private static final Logger LOG = LoggerFactory.getLogger(Page.class);

    protected int publicationId;

    protected int pageId;

    protected Context context;

    protected User user;

    protected Presentation presentation;

    /**
     * @param uri the TCM URI of the page
     */
    protected Page(String uri) {
        // If parsing fails, only a warning is logged and the page is still built; any id not yet
        // set stays 0.
        try {
            TCMURI pageURI = new TCMURI(uri);
            publicationId = pageURI.getPublicationId();
            pageId = pageURI.getItemId();
        } catch (ParseException | NullPointerException e) {
            LOG.warn("Page URI {} is not a TCM URI", uri);
        }
    }

    /**
     * The page id comes before the publication id, and both are int, so swapped arguments compile
     * without error.
     */
    protected Page(int pageId, int publicationId) {
        this.pageId = pageId;
        this.publicationId = publicationId;
    }

    public int getId() {
        return pageId;
    }

    public int getPublicationId() {
        return publicationId;
    }

    public Context getContext() {
        return context;
    }

    public abstract Presentation getPresentation();

    public abstract User getUser();
}
