/*
 * Keeps a deprecated entry point in the JSP package by wrapping the same-named assembler from the
 * dynamiccontent package. Each constructor builds one wrapped instance, and both getContent
 * overloads hand their arguments straight to it and return its string unchanged.
 */
package com.telmerex.web.jsp;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

@Deprecated
public class ComponentPresentationAssembler
{
	/**
	 * Set once by whichever constructor runs; every later call goes through it.
	 */
	private com.telmerex.dynamiccontent.ComponentPresentationAssembler wrappedClass;

    @Deprecated
    public ComponentPresentationAssembler( JSPPage page )
    {
        wrappedClass = new com.telmerex.dynamiccontent.ComponentPresentationAssembler( page );
    }

    @Deprecated
    public ComponentPresentationAssembler(String publicationURI, ServletContext servletContext, ServletRequest request, ServletResponse response )
    {
        wrappedClass = new com.telmerex.dynamiccontent.ComponentPresentationAssembler( publicationURI, servletContext, request, response );
    }

    @Deprecated
    public String getContent(int componentId, int componentTemplateId )
    {
        return wrappedClass.getContent( componentId, componentTemplateId );
    }

    @Deprecated
    public String getContent(String componentURI, String componentTemplateURI )
    {
        return wrappedClass.getContent( componentURI, componentTemplateURI );
    }
}
