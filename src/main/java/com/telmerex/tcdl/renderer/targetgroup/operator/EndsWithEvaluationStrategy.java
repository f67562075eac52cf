/*
 * Checks whether the first string ends with the second. Two nulls match, a single null does not,
 * and an empty suffix matches any non-null first string.
 */
package com.telmerex.tcdl.renderer.targetgroup.operator;

public class EndsWithEvaluationStrategy implements OperatorEvaluationStrategy {

    public boolean evaluate(String param1, String param2) {
        boolean result = (param1 == param2);
        if (!result)
            result = (param1 == null || param2 == null) ? false : param1.endsWith(param2);
        return result;
    }
}
