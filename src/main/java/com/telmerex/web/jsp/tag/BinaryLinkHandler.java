package com.telmerex.web.jsp.tag;

import com.telmerex.linking.BinaryLink;
import com.telmerex.linking.Link;

/**
 * Tag handler for links to binary components. The publication used to build the BinaryLink is
 * taken from the binary URI itself.
 */
public class BinaryLinkHandler extends LinkBaseHandler
{
	private String binaryURI;
	private String anchor;
	private String linkAttributes;
	private String linkText;
	private boolean textOnFail;
    private String variantID;

	/* (non-Javadoc)
	 * @see com.telmerex.web.jsp.tag.LinkBaseHandler#getLink()
	 */
	protected Link getLink()
	{
		// getPublicationId returns 0 when binaryURI cannot be parsed, and that 0 is passed to
		// BinaryLink unchanged.
		BinaryLink binaryLink = new BinaryLink(getPublicationId(binaryURI));
		return binaryLink.getLink(binaryURI, variantID, anchor, linkText, linkAttributes, textOnFail);
	}

    /** Sets the URI of the binary component. See BinaryLink.getLink() parameter for details.
     * @param binaryURI
     */
    public void setBinaryURI(String binaryURI)
	{
		this.binaryURI = TagHelper.decodeAttribute(binaryURI);
	}

    /** Sets the name of the anchor to which to go to, on binary pages. Sets #anchor at the end of the url.
     *
     * @param anchor
     */
    public void setAnchor(String anchor)
	{
		this.anchor = TagHelper.decodeAttribute(anchor);
	}

    /** Sets the body's attributes
     *
     * @param linkAttributes
     */
    public void setLinkAttributes(String linkAttributes)
	{
		this.linkAttributes = TagHelper.decodeAttribute(linkAttributes);
	}

    /** Sets the text to use as href link
     *
     * @param linkText
     */
    public void setLinkText(String linkText)
	{
		this.linkText = TagHelper.decodeAttribute(linkText);
	}

    /** If link cannot be resolved, return the text as the link
     *
     * @param textOnFail
     */
    public void setTextOnFail(boolean textOnFail)
	{
		this.textOnFail = textOnFail;
	}

    public void setVariantID(String variantID) {
        this.variantID = TagHelper.decodeAttribute(variantID);
    }
}
