package com.telmerex.taxonomies.formatters;

import com.telmerex.taxonomies.Keyword;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts each keyword under its parent, the first keyword being the root; without abstract keywords, the keywords
 * below an abstract one go under its nearest ancestor that is kept.
 */
public class TaxonomyHierarchyFormatter implements TaxonomyFormatter {

    private final boolean keepAbstractKeywords;

    public TaxonomyHierarchyFormatter(boolean keepAbstractKeywords) {
        this.keepAbstractKeywords = keepAbstractKeywords;
    }

    @Override
    public Keyword formatTaxonomy(List<Keyword> keywords) {
        // the URI of each keyword placed so far, with the keyword of the tree that stands for it
        Map<String, Keyword> placed = new HashMap<>();
        Keyword root = null;
        for (Keyword keyword : keywords) {
            Keyword parent = keyword.getParentKeyword() == null ? null : placed.get(keyword.getParentKeyword().getKeywordURI());
            if (parent == null && root != null) {
                continue;
            }
            if (parent != null && keyword.isKeywordAbstract() && !keepAbstractKeywords) {
                placed.put(keyword.getKeywordURI(), parent);
            } else {
                keyword.setParentKeyword(parent);
                placed.put(keyword.getKeywordURI(), keyword);
                root = root == null ? keyword : root;
            }
        }
        return root;
    }
}
