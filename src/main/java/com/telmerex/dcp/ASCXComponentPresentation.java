package com.telmerex.dcp;

/**
 * A component presentation whose content is an ASP.NET user control (ASCX).
 */
public interface ASCXComponentPresentation extends ComponentPresentation {
}
