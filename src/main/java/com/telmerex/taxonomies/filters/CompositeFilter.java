/*
 * Combines its filters' expressions into one that all must satisfy, each non-empty expression in
 * parentheses, joined by "and".
 */
package com.telmerex.taxonomies.filters;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Keeps the keywords that all its filters keep; without filters, all keywords.
 */
public class CompositeFilter implements TaxonomyFilter {

    private final TaxonomyFilter[] filters;

    public CompositeFilter(TaxonomyFilter... filters) {
        this.filters = filters;
    }

    @Override
    public String getFilterExpression() {
        // E.g. expressions a, "" and b give (a) and (b); no filters, or only empty expressions,
        // give the empty string.
        return Arrays.stream(filters).map(TaxonomyFilter::getFilterExpression).filter(expression -> !expression.isEmpty())
                .map(expression -> "(" + expression + ")").collect(Collectors.joining(" and "));
    }
}
