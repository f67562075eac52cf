package com.telmerex.broker.querying.criteria;

import java.util.HashMap;
import java.util.Map;

/**
 * What the items of a broker query must meet: a condition on the queried items (named {@code item}) with the
 * values of its named parameters, for example {@code item.publicationId = :publicationId}.
 */
public class Criteria {

    private final String condition;

    private final Map<String, Object> parameters;

    public Criteria(String condition, Map<String, Object> parameters) {
        this.condition = condition;
        this.parameters = new HashMap<>(parameters);
    }

    public String getCondition() {
        return condition;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
