/*
 * Receives a boolean result from each nested condition tag as it evaluates.
 */
package com.telmerex.web.jsp.tag;

interface EvaluationListener
{
    void updateEvaluationResult(boolean result);
}
