package com.telmerex.dcp;

/**
 * A component presentation whose content is an ASP script.
 */
public interface ASPComponentPresentation extends ComponentPresentation {
}
