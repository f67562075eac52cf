/*
 * Builds a component link for a JSP tag. The setters store decoded tag attributes, getLink turns
 * them into a Link, and LinkBaseHandler writes that link around the tag body. The publication
 * comes from the page URI, falling back to the component URI.
 */
package com.telmerex.web.jsp.tag;

import com.telmerex.linking.ComponentLink;
import com.telmerex.linking.Link;

/**
 * Handler for component link to provide substitutive support for <A>
 *
 */
public class ComponentLinkHandler extends LinkBaseHandler
{

	private String pageURI;
	private String componentURI;
	private String templateURI;
	private String linkAttributes;
	private String linkText;
	private boolean textOnFail;
	private boolean addAnchor;
	
	/* (non-Javadoc)
	 * @see com.telmerex.web.jsp.tag.LinkBaseHandler#getLink()
	 */
	protected Link getLink() 
	{
		// getPublicationId logs an error and returns 0 when the URI cannot be parsed, so a 0 here
		// switches to the component URI's publication.
		int pubID = getPublicationId(pageURI);
		if (pubID == 0)
		{
			pubID = getPublicationId(componentURI);
		}
		ComponentLink compLink = new ComponentLink(pubID);
		// If the result is null, or the link is unresolved and does not report textOnFail,
		// LinkBaseHandler writes nothing and skips the body.
		return compLink.getLink(pageURI, componentURI, templateURI, linkAttributes, linkText, textOnFail, addAnchor);
	}

    public void setPageURI(String pageURI)
	{
		this.pageURI = TagHelper.decodeAttribute(pageURI);
	}

    public void setComponentURI(String componentURI)
	{
		this.componentURI = TagHelper.decodeAttribute(componentURI);
	}

    public void setTemplateURI(String templateURI)
	{
		this.templateURI = TagHelper.decodeAttribute(templateURI);
	}

    /**
     * Each string setter runs the value through TagHelper.decodeAttribute, so "a&amp;b" in the tag
     * is stored as "a&b".
     */
    public void setLinkAttributes(String linkAttributes)
	{
		this.linkAttributes = TagHelper.decodeAttribute(linkAttributes);;
	}

    public void setLinkText(String linkText)
	{
		this.linkText = TagHelper.decodeAttribute(linkText);
	}

    public void setTextOnFail(boolean textOnFail)
	{
		this.textOnFail = textOnFail;
	}

    public void setAddAnchor(boolean addAnchor)
	{
		this.addAnchor = addAnchor;
	}

}
