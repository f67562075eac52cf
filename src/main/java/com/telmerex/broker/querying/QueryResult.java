/*
 * Collects result rows in the order addResultRow receives them.
 */
package com.telmerex.broker.querying;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows a broker query found, in their order.
 */
public class QueryResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<QueryResultRow> resultRows = new ArrayList<>();

    /**
     * Returns the live list, not a copy, so changes made by callers show up in this result.
     */
    public List<QueryResultRow> getResultRows() {
        return resultRows;
    }

    public void addResultRow(QueryResultRow row) {
        resultRows.add(row);
    }
}
