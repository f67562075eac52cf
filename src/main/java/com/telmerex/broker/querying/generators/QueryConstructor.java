package com.telmerex.broker.querying.generators;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A broker query being put together: its select, from, where and order statements, each with its keyword and a
 * leading space (" order by item.itemId desc"), and the values of its named parameters.
 */
public class QueryConstructor implements Serializable {

    private static final long serialVersionUID = 1L;

    private final StringBuilder selectQuery = new StringBuilder();

    private final StringBuilder fromQuery = new StringBuilder();

    private final StringBuilder whereQuery = new StringBuilder();

    private final StringBuilder orderQuery = new StringBuilder();

    private final Map<String, Object> queryParameters = new HashMap<>();

    public void addSelectStatement(String statement) {
        selectQuery.append(statement);
    }

    public void addFromStatement(String statement) {
        fromQuery.append(statement);
    }

    public void addWhereStatement(String statement) {
        whereQuery.append(statement);
    }

    public void addOrderStatement(String statement) {
        orderQuery.append(statement);
    }

    public Map<String, Object> getQueryParameters() {
        return queryParameters;
    }

    public void addQueryParameters(Map<String, Object> parameters) {
        queryParameters.putAll(parameters);
    }

    /**
     * @return the query's statements as one query
     */
    public String getQuery() {
        return selectQuery.toString() + fromQuery + whereQuery + orderQuery;
    }
}
