package com.telmerex.web.context;

import javax.servlet.http.HttpServletRequest;

/**
 * Creates the context of a page request; the site of a page is its publication.
 */
public final class ContextFactory {

    private ContextFactory() {
    }

    public static Context createContext(HttpServletRequest request, int pageId, int publicationId) {
        return new Context(String.valueOf(publicationId), pageId, publicationId);
    }
}
