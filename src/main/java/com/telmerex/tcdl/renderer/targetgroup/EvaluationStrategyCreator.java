/*
 * Maps an operator string from a tcdl:condition to a new strategy object that compares two
 * strings. An unknown operator yields null, and OperatorEvaluationContext turns that null into a
 * TargetGroupOperatorException.
 */
package com.telmerex.tcdl.renderer.targetgroup;

import com.telmerex.tcdl.renderer.targetgroup.operator.ContainsEvaluationStrategy;
import com.telmerex.tcdl.renderer.targetgroup.operator.EndsWithEvaluationStrategy;
import com.telmerex.tcdl.renderer.targetgroup.operator.EqualsEvaluationStrategy;
import com.telmerex.tcdl.renderer.targetgroup.operator.GreaterThanEvaluationStrategy;
import com.telmerex.tcdl.renderer.targetgroup.operator.LessThanEvaluationStrategy;
import com.telmerex.tcdl.renderer.targetgroup.operator.NotEqualsEvaluationStrategy;
import com.telmerex.tcdl.renderer.targetgroup.operator.OperatorEvaluationStrategy;
import com.telmerex.tcdl.renderer.targetgroup.operator.StartsWithEvaluationStrategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EvaluationStrategyCreator {

    private static final Logger log = LoggerFactory.getLogger(EvaluationStrategyCreator.class);

    /**
     * Matching is exact and case-sensitive, so Equals with a capital letter or an operator with
     * surrounding spaces is unsupported. Both equals and = give equality. A null operator matches
     * no branch and, like any unknown operator, is logged as a warning and returns null. Each call
     * builds a new strategy.
     */
    public static OperatorEvaluationStrategy getStrategy(String operator) {
        if ("equals".equals(operator)) {
            return new EqualsEvaluationStrategy();
        }
        if ("=".equals(operator)) {
            return new EqualsEvaluationStrategy();
        }
        if ("contains".equals(operator)) {
            return new ContainsEvaluationStrategy();
        }
        if ("startswith".equals(operator)) {
            return new StartsWithEvaluationStrategy();
        }
        if ("endswith".equals(operator)) {
            return new EndsWithEvaluationStrategy();
        }
        if ("<>".equals(operator)) {
            return new NotEqualsEvaluationStrategy();
        }
        if ("<".equals(operator)) {
            return new LessThanEvaluationStrategy();
        }
        if (">".equals(operator)) {
            return new GreaterThanEvaluationStrategy();
        }
        log.warn(operator + " operator is not supported for tcdl:conditions");
        return null;
    }
}
