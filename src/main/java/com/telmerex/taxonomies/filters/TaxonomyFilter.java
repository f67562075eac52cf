package com.telmerex.taxonomies.filters;

/**
 * Narrows the keywords read from a taxonomy: a condition on the keyword read ({@code tf1}) and the context keyword
 * ({@code tf}) of the storage's taxonomy query.
 */
public interface TaxonomyFilter {

    /**
     * @return the condition, or the empty string for none
     */
    String getFilterExpression();
}
