package com.telmerex.taxonomies.formatters;

import com.telmerex.taxonomies.Keyword;

import java.util.List;

/**
 * Shapes the keywords read from a taxonomy into the keyword tree that is shown.
 */
public interface TaxonomyFormatter {

    /**
     * @param keywords the keywords, in the order of the taxonomy (parents before their children)
     * @return the root of the tree, or null when there are no keywords
     */
    Keyword formatTaxonomy(List<Keyword> keywords);
}
