package com.telmerex.web.jsp.tag;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/** Implements the logic of a custom Conditions tag for a JSP page.
 * It combines the results of its child conditions and must be nested inside a tag which implements EvaluationListener.
 *  
 *
 */
public class ConditionsHandler extends TagSupport implements EvaluationListener
{
    private boolean negate;
    private String operator;
    
    private boolean evaluationResult = false;
    private int conditionCount;
    
    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    public int doStartTag() throws JspException
    {
    	// The start value is the identity of the combining operation: true for "AND", false for
    	// anything else, which combines as OR. An AND with no children therefore stays true.
    	evaluationResult = "AND".equals(operator);
    	// Reset on each start, because the container may reuse this handler instance.
    	conditionCount = 0;
        return javax.servlet.jsp.tagext.Tag.EVAL_BODY_INCLUDE;
    }
    
    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#doEndTag()
     */
    @Override
	public int doEndTag() throws JspException
	{
    	EvaluationListener el = (EvaluationListener)findAncestorWithClass(this, EvaluationListener.class);
    	
    	if(el==null) 
    	{
    	    throw new JspTagException("Illegal tag location: the parent EvaluationListener handler wasn't found.");
    	}
    	
    	if (negate)
		{
			// A negated Conditions tag with no children yields false, not the negation of its
			// start value.
			if(conditionCount==0)
			{
				evaluationResult = false;
			}
			else
			{
				evaluationResult = !evaluationResult;
			}
		}
    	el.updateEvaluationResult(evaluationResult);
    	
    	return javax.servlet.jsp.tagext.Tag.EVAL_PAGE;
	}
	
    /** Increments conditionCount for the current parent conditions tag (to determine if it should be negated at the end)
     * 
     */
    public void updateEvaluationResult(boolean result)
	{
    	boolean andMode = "AND".equals(operator);
    	
    	conditionCount++;
    	
    	// Only the exact string "AND" selects AND; every other operator, including null, combines
    	// with OR.
    	evaluationResult = (andMode) ? evaluationResult && result : evaluationResult || result;
	}

    /** Sets the negate attribute
     *  
     * @param negate
     */
    public void setNegate(boolean negate)
	{
		this.negate = negate;
	}
    
    /** Sets the operator attribute
     *  
     * @param operator
     */
    public void setOperator(String operator)
	{
		this.operator = TagHelper.decodeAttribute(operator);
	}
}
