/*
 * Evaluates one personalization test and reports it upward. doStartTag reads the JSPPage from the
 * enclosing TargetGroupHandler, compares either a tracking key count or a customer characteristic
 * against the value attribute, applies negate, and passes the result to the nearest
 * EvaluationListener ancestor. That listener is either a ConditionsHandler, which folds results
 * with AND or OR, or the TargetGroupHandler itself, which keeps the last result it receives. The
 * body is always skipped.
 */
package com.telmerex.web.jsp.tag;

import com.telmerex.personalization.CustomerCharacteristics;
import com.telmerex.personalization.TrackingKeys;
import com.telmerex.web.jsp.JSPPage;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Implements the logic of a custom Condition tag for a JSP page.
 *  It must be nested inside a TargetGroup tag and inside a tag which implements EvaluationListener.
 *
 */
public class ConditionHandler extends TagSupport
{
    private Logger log = LoggerFactory.getLogger(ConditionHandler.class);
	/**
	 * These are the accepted values of the type attribute; any other type leaves the result false
	 * before negation.
	 */
	private static final String TCDL_TRACKING_TYPE_TRACKINGKEY = "TrackingKey";
	private static final String TCDL_TRACKING_TYPE_CUSTOMERCHARACTERISTIC = "CustomerCharacteristic";

    /**
     * Unlike most tag handlers here, these setters store attributes without TagHelper decoding, so
     * entity-escaped operators arrive exactly as written.
     */
    private boolean negate;
    private String operator;
    private String type;
    private String name;
    private String value;
    
    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    public int doStartTag() throws JspException
    {
		boolean result = false;
		// findAncestorWithClass returns the nearest enclosing TargetGroupHandler, even when other
		// tags such as Conditions sit in between.
		TargetGroupHandler tgHandler = (TargetGroupHandler)TargetGroupHandler.findAncestorWithClass(this, TargetGroupHandler.class);
		
		if(tgHandler == null)
		{
		    throw new JspTagException("Illegal tag location: the parent TargetGroup tag wasn't found.");
		}
		JSPPage page = tgHandler.getTargetPage();
		if ( type.equals(TCDL_TRACKING_TYPE_TRACKINGKEY))
		{
			TrackingKeys trackingKeys = new TrackingKeys (page);
			int currentValue = trackingKeys.getKey(name);
            log.debug("TrackingKeys condition evaluation of key: {}, current value: {}", name, currentValue);
            
			// For example, a key value of 5 with operator "&gt;" and value "3" gives true. A
			// non-numeric value attribute throws NumberFormatException.
			result = evaluateNumericExpression(operator, currentValue, Integer.parseInt(value));
		}
		else
			if ( type.equals(TCDL_TRACKING_TYPE_CUSTOMERCHARACTERISTIC) )
			{
				CustomerCharacteristics customerCharacteristics = new CustomerCharacteristics(page.getUser());
				
				String currentValue = customerCharacteristics.getValue(name);
				// A characteristic the user lacks counts as false, so with negate set it becomes
				// true.
				if ( currentValue == null)
				{
					result = false;
				}
				else
				{
					result = evaluateStringExpression(operator, currentValue, value);
				}
			}
		if (negate)
		{
			result = !result;
		}
		
		// The listener is looked up only after evaluation, and the nearest one wins: an enclosing
		// Conditions tag if there is one, otherwise the TargetGroup.
		EvaluationListener el = (EvaluationListener)findAncestorWithClass(this, EvaluationListener.class);
		
		if ( el == null) 
		{
		    throw new JspTagException("Illegal tag location: the parent EvaluationListener handler wasn't found.");
		}
		
        el.updateEvaluationResult(result);
        
		return javax.servlet.jsp.tagext.Tag.SKIP_BODY;
    }

    /** Helper function
     *
     * @param operand
     * @param value1
     * @param value2
     * @return
     */
    private boolean evaluateNumericExpression(String operand, int value1, int value2)
	{
		boolean result = false;
		
		// Both raw and entity-escaped spellings are matched because the operator attribute is not
		// decoded. "=" has only its raw form, and an unrecognized operator yields false.
		if (operand.equals("<") || operand.equals("&lt;"))
		{
			result = value1 < value2;
			log.debug ("Condition: " + result + " Value: {} is smaller than Value: {}", value1, value2);
		}
		else
			if (operand.equals(">") || operand.equals("&gt;"))
			{
				result = value1 > value2;
                log.debug("Condition: " + result + " Value: {} is great than Value: {}", value1, value2);
			}
			else
				if (operand.equals("<>") || operand.equals("&lt;&gt;"))
				{
					result = value1 != value2;
                    log.debug("Condition: " + result + " Value: {} is unequal to Value: {}", value1, value2);
				}
				else
					if (operand.equals("="))
					{
						result = value1 == value2;
                        log.debug("Condition: " + result + " Value: {} is equal Value: {}", value1, value2);
					}
		
		
		return result;
	}

    /** Helper function
     *
     * @param operand
     * @param value1
     * @param value2
     * @return
     */
    private boolean evaluateStringExpression(String operand, String value1, String value2)
	{
		boolean result;
		// The four text operators are case-sensitive matches. Any other operator parses both
		// strings as integers and compares them numerically; for example, "12", "&lt;" and "20"
		// give true, while a non-numeric characteristic throws NumberFormatException.
		if (operand.equals("contains"))
			result = value1.indexOf(value2) >= 0;
		else
			if	(operand.equals("startswith"))
				result = value1.startsWith(value2);
			else
				if (operand.equals("equals"))
					result = value1.equals(value2);
				else
					if (operand.equals("endswith"))
						result = value1.endsWith(value2);
					else
						result = evaluateNumericExpression(operand, Integer.parseInt(value1), Integer.parseInt(value2));
		return result;
	}

    /** Sets the name attribute
     *
     * @param name
     */
    public void setName(String name)
	{
		this.name = name;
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
		this.operator = operator;
	}

    /** Sets the type attribute
     *
     * @param type
     */
    public void setType(String type)
	{
		this.type = type;
	}

    /** Sets the value attribute
     *
     * @param value
     */
    public void setValue(String value)
	{
		this.value = value;
	}
	
}
