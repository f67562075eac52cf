/*
 * Compares two strings as decimal ints, so "10" > "9" is true where a text comparison would say
 * false.
 */
package com.telmerex.tcdl.renderer.targetgroup.operator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GreaterThanEvaluationStrategy implements OperatorEvaluationStrategy {

    private static final Logger log = LoggerFactory.getLogger(GreaterThanEvaluationStrategy.class);

    public boolean evaluate(String param1, String param2) {
        boolean result;
        // If either argument is null, non-numeric or outside the int range, parseInt throws
        // NumberFormatException. That exception is logged with its stack trace, and the result is
        // false.
        try {
            int firstParam = Integer.parseInt(param1);
            int secondParam = Integer.parseInt(param2);
            result = firstParam > secondParam;
        } catch (NumberFormatException e) {
            log.error("Operator > is not supported for non integer values in tcdl:condition tag", e);
            return false;
        }
        return result;
    }
}
