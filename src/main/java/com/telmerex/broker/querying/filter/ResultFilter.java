package com.telmerex.broker.querying.filter;

/**
 * Limits the results of a broker query to a number of rows.
 */
public class ResultFilter {

    private final int maxResults;

    public ResultFilter(int maxResults) {
        this.maxResults = maxResults;
    }

    public int getMaxResults() {
        return maxResults;
    }
}
