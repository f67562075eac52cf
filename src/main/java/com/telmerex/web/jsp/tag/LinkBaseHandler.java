package com.telmerex.web.jsp.tag;

import com.telmerex.linking.Link;
import com.telmerex.util.TCMURI;

import java.io.IOException;
import java.text.ParseException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class that should be used for linking tag handlers.
 *
 */
public abstract class LinkBaseHandler extends TagSupport
{
	private static final Logger log = LoggerFactory.getLogger(LinkBaseHandler.class);
	private static final String END_TAG = "</a>";
    /**
     * Set in doStartTag and read in doEndTag, so the closing anchor is written only when the
     * opening one was.
     */
    private boolean linkResolved = false;
	/**
	 * Is implemented by derived classes. Should return appropriate link object, available in the Linking package
	 * 
	 * @return link Linking object, available in the Linking package
	 */
	protected abstract Link getLink();

	
	/**
	 * Returns Publication Id of an item
	 *  
	 * @param itemURI Item URI in TCM format
	 * @return Published Id portion of current item's URI as integer. Return 0 if something go wrong
	 */
	protected int getPublicationId (String itemURI)
	{
		// 0 is the fallback for an unparsable URI. Callers receive 0 instead of an exception; the
		// error is only logged.
		int publicationId = 0;

	    try
	    {
	        TCMURI uri = new TCMURI(itemURI);
	        publicationId = uri.getPublicationId();
	    } 
	    catch (ParseException e)
	    {
	        log.error("Couldn't retrieve publication identifier for a link tag handler. ", e);
	    }

		return publicationId;
	}

	/**
	 * Writes start tag of the complex tag handler
	 * 
	 * @return int indicating whether the body should be processed or not. 
	 */
	public int doStartTag() throws JspException
	{
        // Reset on each use, because the flag carries over from start to end and the instance may
        // be reused.
        linkResolved = false;
        int result = javax.servlet.jsp.tagext.Tag.SKIP_BODY;
        
		try
		{
			Link link = getLink();
			if ( link != null)
			{
                linkResolved = link.isResolved();
				// The link is printed when it is resolved, or when it is unresolved and textOnFail
				// is set. Otherwise nothing is printed and the body is skipped.
				if ( linkResolved || link.getTextOnFail())
				{
					JspWriter out = pageContext.getOut();
					String linkPresentation = link.toString();
                    if (linkResolved)
                    {
                        // For a resolved link, only the text before "</a>" is printed, so the tag
                        // body becomes the anchor content and doEndTag closes it. Output from an
                        // unresolved textOnFail link is printed whole and gets no end tag.
                        int endTagIndex = linkPresentation.indexOf(END_TAG);
                        if (endTagIndex > 0) //skip end tag
                        {
                            linkPresentation = linkPresentation.substring(0, endTagIndex);
                        }
                    }
					out.print(linkPresentation);
					result = javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE;
				}
			}
		} 
		catch (IOException e)
		{
			throw new JspException("Couldn't process the start tag of linking object. " + e.toString());
		}
		return result;
	}

	/**
	 * Writes the end tag of the complex tag handler if link is resolved.
	 */
	public int doEndTag() throws JspException
	{
	    if ( linkResolved)
	    {
	        try
            {
                JspWriter out = pageContext.getOut();
                out.print(END_TAG);
            } 
            catch (IOException e)
            {
                throw new JspException("Couldn't process the end tag of linking object. " + e.toString());
            }
	    }
	    return javax.servlet.jsp.tagext.Tag.EVAL_PAGE;
	}
}
