/*
 * Renders a component presentation in place of the tag. doStartTag builds a JSPPage for the page
 * URI, hands it to a ComponentPresentationAssembler and prints the content it assembles for the
 * component and template URIs. Each of the three stages is timed separately under its own action
 * name.
 */
package com.telmerex.web.jsp.tag;

import com.telmerex.dynamiccontent.ComponentPresentationAssembler;
import com.telmerex.util.timer.ActionTimer;
import com.telmerex.util.timer.ActionTimerFactory;
import com.telmerex.web.jsp.JSPPage;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Tag handler for the component presentation tag.
 *
 */
public class ComponentPresentationHandler extends TagSupport
{
	/**
	 * Each handler instance gets its own factory, created for this class, and doStartTag draws a
	 * fresh timer from it on every call.
	 */
	private ActionTimerFactory timerFactory = ActionTimerFactory.createActionTimer(ComponentPresentationHandler.class);
	private String pageURI;
	private String componentURI;
	private String templateURI;
	
    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    public int doStartTag() throws JspException 
    {
		try
		{
			ActionTimer actionTimer = timerFactory.createTimer();
			
			// Each startAction is paired with a stopAndReportAction of the same name.
			actionTimer.startAction("JspPage");
			JSPPage targetPage = new JSPPage(pageContext, pageURI);
			actionTimer.stopAndReportAction("JspPage");
			
			actionTimer.startAction("CpAssembly");
			ComponentPresentationAssembler assembler = new ComponentPresentationAssembler(targetPage);
			actionTimer.stopAndReportAction("CpAssembly");
			
			actionTimer.startAction("WriteCP");
			JspWriter out = pageContext.getOut();
			out.println(assembler.getContent(componentURI, templateURI));
			actionTimer.stopAndReportAction("WriteCP");
		} 
		catch (IOException e)
		{
			throw new JspException("Couldn't process component presentation tag. " + e.toString());
		}
		// 1 is the value of EVAL_BODY_INCLUDE, so any tag body is written after the presentation.
		return 1; //javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE;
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

}
