/*
 * Common contract for the tcdl:condition comparisons: each takes two strings and returns whether
 * the condition holds between them.
 */
package com.telmerex.tcdl.renderer.targetgroup.operator;

public interface OperatorEvaluationStrategy {

    boolean evaluate(String param1, String param2);
}
