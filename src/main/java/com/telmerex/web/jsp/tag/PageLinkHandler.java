/*
 * Builds a page link for a JSP tag from decoded attributes, with an optional anchor and
 * parameters. LinkBaseHandler calls getLink and writes the anchor around the tag body.
 */
package com.telmerex.web.jsp.tag;

import com.telmerex.linking.Link;
import com.telmerex.linking.PageLink;

public class PageLinkHandler extends LinkBaseHandler
{

	private String pageURI;
	private String anchor;
	private String linkAttributes;
	private String linkText;
	/**
	 * This is passed to PageLink. LinkBaseHandler still prints an unresolved link and its body
	 * when the returned Link reports textOnFail.
	 */
	private boolean textOnFail;
    private String parameters;
	
	/* (non-Javadoc)
	 * @see com.telmerex.web.jsp.tag.LinkBaseHandler#getLink()
	 */
	protected Link getLink() 
	{
		// The publication is taken from the page URI; if the URI cannot be parsed,
		// getPublicationId logs an error and 0 is used.
		PageLink pageLink = new PageLink(getPublicationId(pageURI));
		return pageLink.getLink(pageURI, anchor, linkAttributes, linkText, textOnFail, parameters);
	}

    public void setPageURI(String pageURI)
	{
		this.pageURI = TagHelper.decodeAttribute(pageURI);
	}

    public void setAnchor(String anchor)
	{
		this.anchor = TagHelper.decodeAttribute(anchor);
	}

    public void setLinkAttributes(String linkAttributes)
	{
		this.linkAttributes = TagHelper.decodeAttribute(linkAttributes);
	}

    public void setLinkText(String linkText)
	{
		this.linkText = TagHelper.decodeAttribute(linkText);
	}

    public void setTextOnFail(boolean textOnFail)
	{
		this.textOnFail = textOnFail;
	}

    public void setParameters(String parameters)
	{
		this.parameters = TagHelper.decodeAttribute(parameters);
	}


}
