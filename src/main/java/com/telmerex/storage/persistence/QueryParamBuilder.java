package com.telmerex.storage.persistence;

import java.util.HashMap;
import java.util.Map;

/**
 * The named parameters of a query, built in a chain: {@code useParam("a", 1).andParam("b", 2)}.
 */
public class QueryParamBuilder extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public static QueryParamBuilder useParam(String name, Object value) {
        return new QueryParamBuilder().andParam(name, value);
    }

    public QueryParamBuilder andParam(String name, Object value) {
        put(name, value);
        return this;
    }

    public Map<String, Object> build() {
        return this;
    }
}
