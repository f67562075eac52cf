/*
 * Records a visit for personalization. doStartTag builds a JSPPage for the item URI, increments
 * the named tracking key, saves customer characteristics and tracking keys, then dispatches
 * tracking for the page. The tag body is always skipped.
 */
package com.telmerex.web.jsp.tag;

import com.telmerex.personalization.CustomerCharacteristics;
import com.telmerex.personalization.TrackingKeys;
import com.telmerex.tracking.dispatcher.TrackDispatcher;
import com.telmerex.web.jsp.JSPPage;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/** Implements the logic of a custom JSP tag for the tracking keys as specified in the tcdl.
 *
 */
public class IncrementKeyHandler extends TagSupport
{
    private String itemURI;
    private String componentURI;
	private String name;

	/* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    public int doStartTag() throws JspException
    {
        JSPPage page = new JSPPage(pageContext, itemURI);
        CustomerCharacteristics customerCharacteristics = new CustomerCharacteristics(page.getUser());
		TrackingKeys trackingKeys = new TrackingKeys(page);
		TrackDispatcher trackDispatcher = TrackDispatcher.getInstance(page.getPresentation());
        // A null or empty component URI increments the key without a component; otherwise the
        // increment is tied to that component.
        if (componentURI != null && !componentURI.equals(""))
        {
			trackingKeys.incrementKey(name, componentURI);
        }
        else
        {
			trackingKeys.incrementKey(name);
        }
		// Both stores are updated before tracking is dispatched for the page.
		customerCharacteristics.executeUpdate();
		trackingKeys.executeUpdate();
		trackDispatcher.track(page);
		
		return javax.servlet.jsp.tagext.Tag.SKIP_BODY;
    }
	
    public void setComponentURI(String componentURI)
	{
		this.componentURI = TagHelper.decodeAttribute(componentURI);
	}

    public void setName(String name)
	{
		this.name = TagHelper.decodeAttribute(name);
	}

    public void setItemURI(String itemURI)
	{
		this.itemURI = TagHelper.decodeAttribute(itemURI);
	}

}
