/*
 * Wraps one comparison strategy and forwards each evaluation to it. A null strategy is rejected
 * both when the object is built and when the strategy is replaced.
 */
package com.telmerex.tcdl.renderer.targetgroup;

import com.telmerex.tcdl.renderer.targetgroup.operator.OperatorEvaluationStrategy;

public class OperatorEvaluationContext {

    public OperatorEvaluationStrategy operatorEvaluationStrategy;

    /**
     * The null that EvaluationStrategyCreator returns for an unknown operator lands here and
     * throws. Through these two entry points, evaluateOperator never runs with a null strategy.
     */
    public OperatorEvaluationContext(OperatorEvaluationStrategy operatorEvaluationStrategy) throws TargetGroupOperatorException{
        if (operatorEvaluationStrategy == null){
            throw new TargetGroupOperatorException("Operator in tcdl:condition tag not supported.");
        }
        this.operatorEvaluationStrategy = operatorEvaluationStrategy;
    }

    public boolean evaluateOperator(String param1, String param2) {
        return operatorEvaluationStrategy.evaluate(param1, param2);
    }

    public void setOperatorEvaluationStrategy(OperatorEvaluationStrategy strategy) throws TargetGroupOperatorException {
        if (strategy == null){
            throw new TargetGroupOperatorException("Operator in tcdl:condition tag not supported.");
        }
        operatorEvaluationStrategy = strategy;
    }
}
