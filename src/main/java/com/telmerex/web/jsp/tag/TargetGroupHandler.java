package com.telmerex.web.jsp.tag;

import com.telmerex.web.jsp.JSPPage;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

/** Implements the logic of a custom TargetGroup tag for a JSP page.  
 * It must have exactly one Conditions tag or one or more Condition tags (inside a single Conditions tag), as direct children.
 * These will invoke updateEvaluationResult() to give the final result.
 * 
 */
public class TargetGroupHandler extends BodyTagSupport implements EvaluationListener
{
    private String itemURI;
    private JSPPage targetPage;
    private boolean evaluationResult;

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    public int doStartTag() throws JspException 
    {
    	// Starts false, so a TargetGroup whose children never report a result hides its body.
    	evaluationResult = false;
        // Created before the body runs, because nested Condition tags read it through
        // getTargetPage.
        targetPage = new JSPPage(pageContext, itemURI);
        // The body is buffered so it can be dropped once the conditions have been evaluated.
        return javax.servlet.jsp.tagext.BodyTag.EVAL_BODY_BUFFERED;
    }

    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.BodyTag#doAfterBody()
     */
    public int doAfterBody() throws JspException
    {
		BodyContent body = getBodyContent();
		
		// Output is written only if the last reported result is true; otherwise the buffered
		// content is discarded.
		if(body != null && evaluationResult) 
		{
		    try
		    {
		        body.writeOut(getPreviousOut());
		    }
		    catch (IOException e)
		    {
				throw new JspException("Couldn't process the body of TargetGroup tag. " + e.toString());
		    }
		}
		// The body is evaluated once.
		return javax.servlet.jsp.tagext.BodyTag.SKIP_BODY;
    }

    /** Sets the evaluation result
     * 
     */
    public void updateEvaluationResult(boolean result)
	{
		// Each call overwrites the previous result, so with several direct Condition children only
		// the last one counts.
		evaluationResult = result;
	}
    
	/** Gets the targetPage of the current JSP page.
	 * 
	 * @return Current JSPPage object.
	 */
	public JSPPage getTargetPage()
	{
		return targetPage;
	}

	/** Sets the itemURI
	 * 
	 * @param itemURI
	 */
	public void setItemURI(String itemURI)
	{
		this.itemURI = itemURI;
	}
}
