package com.telmerex.tcdl.renderer;

import com.telmerex.personalization.CustomerCharacteristics;
import com.telmerex.personalization.TrackingKeys;
import com.telmerex.tcdl.OutputDocument;
import com.telmerex.tcdl.Tag;
import com.telmerex.tcdl.TagRenderer;
import com.telmerex.tcdl.TransformContext;
import com.telmerex.tcdl.renderer.targetgroup.EvaluationStrategyCreator;
import com.telmerex.tcdl.renderer.targetgroup.OperatorEvaluationContext;
import com.telmerex.user.User;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A TargetGroupTagRenderer controls the display of its body depending on whether
 * a customer matches a given condition or set of conditions. Conditions are matched
 * against a user's value that is looked up from a customer characteristic or tracking key.
 *
 * @see com.telmerex.personalization.CustomerCharacteristics
 * @see com.telmerex.personalization.TrackingKeys
 */
public class TargetGroupTagRenderer implements TagRenderer {

    private static final Logger log = LoggerFactory.getLogger(TargetGroupTagRenderer.class);


    /**
     * Defines a condition or collection of conditions.
     */

    public static abstract class Conditional {
        protected boolean negate = false;
        protected String operator;

        public void setRequiredOperator(String operator) {
            this.operator = operator;
        }

        public void setNegate(String negate) {
            // Only the exact string "true" negates. Null, "TRUE" or any other value leaves the
            // condition unnegated.
            this.negate = "true".equals(negate);
        }

        public boolean isNegated() {
            return negate;
        }

        public String getOperator() {
            return operator;
        }
    }

    /**
     * Defines a set of {@link Condition} and/or {@link Conditions}
     */

    public static class Conditions extends Conditional {
        private List<Conditional> conditions = new ArrayList<Conditional>();
        private String targetGroupUri;
        private String targetGroupTitle;

        public Conditions() {
            this.negate = false;
            // A new group combines its children with AND unless setRequiredOperator changes it.
            this.operator = "AND";
        }

        public void setTargetGroupUri(String uri) {
            this.targetGroupUri = uri;
        }

        public void setTargetGroupTitle(String title) {
            this.targetGroupTitle = title;
        }

        public void addConditions(Conditions conditions) {
            this.conditions.add(conditions);
        }

        public void addCondition(Condition condition) {
            this.conditions.add(condition);
        }

        public List getConditions() {
            return conditions;
        }

    }

    /**
     * Defines a single atomic condition that can be evaluated for a user.
     */

    public static class Condition extends Conditional {
        private String type;
        private String name;
        private String value;

        public void setRequiredType(String type) {
            this.type = type;
        }

        public void setName(ConditionName name) {
            this.name = name.getValue();
        }

        public void setValue(ConditionValue value) {
            this.value = value.getValue();
        }

    }

    /**
     * Defines the name of a user characteristic or tracking key whose value will be checked.
     */

    public static class ConditionName {
        String value = "";

        public void setElementData(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Defines the conditional value against which the characteristic or tracking key
     * will be evaluated.
     */

    public static class ConditionValue {
        String value = "";

        public void setElementData(String value) {
            this.value = value;
        }

        public String getValue() {
            return this.value;
        }
    }

    /**
     * Top-level group holding every group passed to addConditions. It is an unnegated AND group,
     * so all added groups must match.
     */
    private Conditions conditions = new Conditions();

    public int doStartTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target) {
        return 0;
    }

    public String doEndTag(Tag tag, StringBuffer tagBody, TransformContext context, OutputDocument target) {
        log.debug("Tag body: " + tagBody);
        // When the conditions are not met the body becomes an empty string rather than null, so
        // the caller always receives a string.
        tagBody = evaluateCondition(this.conditions, context) ? tagBody : new StringBuffer("");
        return tagBody.toString();
    }

    public void addConditions(Conditions conditions) {
        this.conditions.addConditions(conditions);
    }

    public Conditions createConditions() {
        return new Conditions();
    }

    public boolean requiresCodeBlock(TransformContext context, OutputDocument target, Tag tag) {
        return false;
    }

    /**
     * Recursively decomposes the conditions structure to calculate if the combination of all the conditions
     * is met using the logical operator, e.g. AND or OR.
     */

    private boolean evaluateCondition(Conditional conditions, TransformContext context) {
        boolean conditionStatus = true;
        if (conditions instanceof Conditions) {
            // An AND group starts true and any other operator starts false, so an empty AND group
            // matches and an empty OR group does not. Every operator except "AND" combines
            // children as OR.
            conditionStatus = conditions.getOperator().equals("AND");
            for (Conditional cons : ((Conditions) conditions).conditions) {
                if (conditions.getOperator().equals("AND")) {
                    // The &= and |= operators do not short-circuit, so every child is evaluated
                    // even after the result is settled.
                    conditionStatus &= evaluateCondition(cons, context);
                } else {
                    conditionStatus |= evaluateCondition(cons, context);
                }
            }
            // Negation applies to the combined result of the group, after all children have been
            // folded in.
            conditionStatus = (conditions.negate ? !conditionStatus : conditionStatus);
        } else {
            Condition condition = (Condition) conditions;
            // A condition whose strategy, lookup or comparison throws counts as not met. It stays
            // false even when negated, because negation is applied only after a successful
            // evaluation.
            conditionStatus = false;
            try {
                OperatorEvaluationContext operatorContext = new OperatorEvaluationContext(
                        EvaluationStrategyCreator.getStrategy(condition.operator));
                conditionStatus = operatorContext.evaluateOperator(getName(condition, context), condition.value);
                conditionStatus = (condition.negate ? !conditionStatus : conditionStatus);
            } catch (Exception e) {
                log.error(e.toString());
            }
        }
        return conditionStatus;
    }

    /**
     * Looks up the user's value of the customer characteristic or tracking key named by the condition.
     */

    private String getName(Condition condition, TransformContext context) {
        String name = null;
        User user = (User) context.getProperty("user", null);
        // A null type throws here, which the caller logs and treats as a failed condition. A type
        // that is neither "CustomerCharacteristic" nor "TrackingKey" yields null as the value to
        // compare.
        if (condition.type.equals("CustomerCharacteristic")) {
            CustomerCharacteristics customerCharacteristics = new CustomerCharacteristics(user);
            name = customerCharacteristics.getValue(condition.name);
        }
        if (condition.type.equals("TrackingKey")) {
            TrackingKeys trackingKeys = new TrackingKeys(user);
            // TODO see if integer is really ok as name
            int keyValue = trackingKeys.getKey(condition.name);
            // Tracking keys are compared in their decimal string form, e.g. a key value of 3
            // becomes "3".
            name = String.valueOf(keyValue);
        }

        return name;
    }

}
