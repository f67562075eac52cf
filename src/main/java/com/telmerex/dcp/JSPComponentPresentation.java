package com.telmerex.dcp;

/**
 * A component presentation whose content is a JSP fragment, included from its file at request time.
 */
public interface JSPComponentPresentation extends ComponentPresentation {
}
