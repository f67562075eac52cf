package com.telmerex.taxonomies;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.services.TaxonomyService;
import com.telmerex.taxonomies.filters.TaxonomyFilter;
import com.telmerex.taxonomies.formatters.TaxonomyFormatter;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCMURI;

import java.text.ParseException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the keywords of a taxonomy from the storage as a tree.
 */
public class TaxonomyFactory {

    private static final Logger LOG = LoggerFactory.getLogger(TaxonomyFactory.class);

    /**
     * @param taxonomyURI the TCM URI of the taxonomy
     * @param filter narrows the keywords read, or null
     * @param contextKeywordURI the keyword the filter is applied from, or null for the taxonomy
     * @param selectedKeywords keywords the items read must relate to, or null
     * @param formatter makes the tree
     * @return the root of the tree, or null when the taxonomy cannot be read
     */
    public Keyword getTaxonomyKeywords(String taxonomyURI, TaxonomyFilter filter, String contextKeywordURI,
            Keyword[] selectedKeywords, TaxonomyFormatter formatter) {
        try {
            TCMURI taxonomy = new TCMURI(taxonomyURI);
            TCMURI context = StringUtils.isEmpty(contextKeywordURI) ? taxonomy : new TCMURI(contextKeywordURI);
            return formatter.formatTaxonomy(new TaxonomyService(taxonomy.getPublicationId()).findTaxonomy(taxonomy.getPublicationId(),
                    taxonomy.getItemId(), context.getItemId(), context.getItemType(), selectedKeywords,
                    filter == null ? null : filter.getFilterExpression()));
        } catch (ParseException | StorageException e) {
            LOG.error("Unable to read the keywords of taxonomy " + taxonomyURI, e);
            return null;
        }
    }
}
