/*
 * Gives the exact negation of EqualsEvaluationStrategy. Two nulls are not unequal, exactly one
 * null is unequal, and otherwise String.equals decides.
 */
package com.telmerex.tcdl.renderer.targetgroup.operator;

public class NotEqualsEvaluationStrategy implements OperatorEvaluationStrategy {

    public boolean evaluate(String param1, String param2) {
        boolean result = (param1 != param2);
        if (result)
            result = (param1 == null || param2 == null) ? true : !param1.equals(param2);
        return result;
    }
}
