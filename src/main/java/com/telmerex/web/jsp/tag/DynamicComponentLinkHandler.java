/*
 * Builds a dynamic component link for a JSP tag from decoded tag attributes. LinkBaseHandler calls
 * getLink and writes the resulting anchor around the tag body.
 */
package com.telmerex.web.jsp.tag;

import com.telmerex.linking.DynamicComponentLink;
import com.telmerex.linking.Link;

public class DynamicComponentLinkHandler extends LinkBaseHandler
{

	private String pageURI;
    private String componentURI;
	private String templateURI;
	private String linkAttributes;
	private String linkText;
	private boolean textOnFail;
	
	/* (non-Javadoc)
	 * @see com.telmerex.web.jsp.tag.LinkBaseHandler#getLink()
	 */
	@Override
	protected Link getLink()
	{
		// The publication comes from the page URI alone, with no fallback to the component URI; an
		// unparseable page URI gives publication 0.
		DynamicComponentLink dynCompLink = new DynamicComponentLink(getPublicationId(pageURI));
		return dynCompLink.getLink(pageURI, componentURI, templateURI, linkAttributes, linkText, textOnFail);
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
     * Each setter decodes XML entities first, so "&lt;" in the tag is stored as "<".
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

}
