/*
 * Keyword whose properties are fetched only when first needed. Each guarded getter calls lazyLoad
 * on its first use. lazyLoad takes the publication id, item id and item type from the keyword URI,
 * queries a TaxonomyService and copies the first match into the superclass. The parent is wrapped
 * in another lazy keyword, so ancestors load one level at a time. Two flags record the load state:
 * one for the name alone and one for everything else.
 */
package com.telmerex.storage.mapper;

import com.telmerex.meta.CustomMeta;
import com.telmerex.storage.namespace.NamespaceLoader;
import com.telmerex.storage.services.TaxonomyService;
import com.telmerex.taxonomies.Keyword;
import com.telmerex.util.TCMURI;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keyword implementation that lazy loads most of the properties.
 */
public class LazyKeywordImpl extends Keyword {
    private static final Logger LOG = LoggerFactory.getLogger(LazyKeywordImpl.class);

    private static final long serialVersionUID = -7733344777621563668L;

    /**
     * Becomes true once lazyLoad has run, whether or not the load worked. It guards every getter
     * except the URI and taxonomy URI getters.
     */
    private boolean isLoaded = false;
    /**
     * Kept apart from isLoaded so that a keyword built with its name can return that name without
     * a lookup. lazyLoad sets both flags.
     */
    private boolean isNameLoaded = false;

    public LazyKeywordImpl(String taxonomyURI, String keywordURI, String keywordName) {
        super(taxonomyURI, keywordURI, keywordName);
        // The name is already known, so getKeywordName will not trigger a load; the other guarded
        // getters still load on their first call.
        isNameLoaded = true;
    }

    public LazyKeywordImpl(String taxonomyURI, String keywordURI) {
        // No name is given here, so the first call to getKeywordName runs the full load.
        super(taxonomyURI, keywordURI);
    }

    @Override
    public String getKeywordURI() {
        // Needs no load, because the URI is set at construction and lazyLoad itself depends on it.
        String keywordURI = super.getKeywordURI();
        return keywordURI;
    }

    /* (non-Javadoc)
     * @see com.telmerex.taxonomies.Keyword#getParentKeywords()
     */
    @Override
    public List<Keyword> getParentKeywords() {
        // Each guarded getter follows this pattern: load once on the first call, then read the
        // value the superclass holds.
        if (!isLoaded) {
            lazyLoad();
        }
        List<Keyword> list = super.getParentKeywords();
        return list;
    }

    /* (non-Javadoc)
     * @see com.telmerex.taxonomies.Keyword#getParentKeyword()
     */
    @Override
    public Keyword getParentKeyword() {
        if (!isLoaded) {
            lazyLoad();
        }
        Keyword keyword = super.getParentKeyword();
        return keyword;
    }

    /* (non-Javadoc)
     * @see com.telmerex.taxonomies.Keyword#getKeywordChildren()
     */
    @Override
    public List<Keyword> getKeywordChildren() {
        if (!isLoaded) {
            lazyLoad();
        }
        List<Keyword> list = super.getKeywordChildren();
        return list;
    }

    @Override
    public String getKeywordName() {
        // Checks only isNameLoaded. A keyword constructed with its name returns it at once, even
        // though isLoaded is still false.
        if (!isNameLoaded) {
            lazyLoad();
        }
        String name = super.getKeywordName();
        return name;
    }

    @Override
    public String getTaxonomyURI() {
        // Set at construction, so no load is needed.
        return super.getTaxonomyURI();
    }

    /* (non-Javadoc)
     * @see com.telmerex.taxonomies.Keyword#hasKeywordChildren()
     */
    @Override
    public boolean hasKeywordChildren() {
        if (!isLoaded) {
            lazyLoad();
        }
        boolean n = super.hasKeywordChildren();
        return n;
    }

    /* (non-Javadoc)
     * @see com.telmerex.taxonomies.Keyword#isKeywordAbstract()
     */
    @Override
    public boolean isKeywordAbstract() {
        if (!isLoaded) {
            lazyLoad();
        }
        boolean n = super.isKeywordAbstract();
        return n;
    }

    /* (non-Javadoc)
     * @see com.telmerex.taxonomies.Keyword#isKeywordNavigable()
     */
    @Override
    public boolean isKeywordNavigable() {
        if (!isLoaded) {
            lazyLoad();
        }
        boolean n = super.isKeywordNavigable();
        return n;
    }

    /* (non-Javadoc)
     * @see com.telmerex.taxonomies.Keyword#getReferencedContentCount()
     */
    @Override
    public int getReferencedContentCount() {
        if (!isLoaded) {
            lazyLoad();
        }
        int n = super.getReferencedContentCount();
        return n;
    }

    /* (non-Javadoc)
     * @see com.telmerex.taxonomies.Keyword#getKeywordKey()
     */
    @Override
    public String getKeywordKey() {
        if (!isLoaded) {
            lazyLoad();
        }
        String key = super.getKeywordKey();
        return key;
    }

    /* (non-Javadoc)
     * @see com.telmerex.taxonomies.Keyword#getKeywordMeta()
     */
    @Override
    public CustomMeta getKeywordMeta() {
        if (!isLoaded) {
            lazyLoad();
        }
        CustomMeta meta = super.getKeywordMeta();
        return meta;
    }

    /* (non-Javadoc)
     * @see com.telmerex.taxonomies.Keyword#getRelatedKeywordURIS()
     */
    @Override
    public String[] getRelatedKeywordURIS() {
        if (!isLoaded) {
            lazyLoad();
        }
        String[] uris = super.getRelatedKeywordURIS();
        return uris;
    }

    /* (non-Javadoc)
     * @see com.telmerex.taxonomies.Keyword#getKeywordLeft()
     */
    @Override
    public int getKeywordLeft() {
        if (!isLoaded) {
            lazyLoad();
        }
        int left = super.getKeywordLeft();
        return left;
    }

    /* (non-Javadoc)
     * @see com.telmerex.taxonomies.Keyword#getKeywordRight()
     */
    @Override
    public int getKeywordRight() {
        if (!isLoaded) {
            lazyLoad();
        }
        int right = super.getKeywordRight();
        return right;
    }

    /* (non-Javadoc)
     * @see com.telmerex.taxonomies.Keyword#getKeywordDepth()
     */
    @Override
    public int getKeywordDepth() {
        if (!isLoaded) {
            lazyLoad();
        }
        int depth = super.getKeywordDepth();
        return depth;
    }

    /* (non-Javadoc)
     * @see com.telmerex.taxonomies.Keyword#getKeywordDescription()
     */
    @Override
    public String getKeywordDescription() {
        if (!isLoaded) {
            lazyLoad();
        }
        String description = super.getKeywordDescription();
        return description;
    }

    private void lazyLoad() {
        // Both flags are set before the lookup, so a failed or empty lookup is never retried, and
        // later getters return whatever the superclass already holds.
        isLoaded = true;
        isNameLoaded = true;
        try {
            NamespaceLoader.getInstance().getNamespaceId();

            // Parses the keyword URI as a TCMURI to get the publication id, item id and item type
            // used in the query.
            TCMURI thisKeywordURI = new TCMURI(super.getKeywordURI());
            // pubId
            int publicationId = thisKeywordURI.getPublicationId();
            // keywordId
            int keywordId = thisKeywordURI.getItemId();
            // type
            int kwywordType = thisKeywordURI.getItemType();
            // A new service is created for each load, scoped to the keyword's own publication.
            TaxonomyService ts = new TaxonomyService(publicationId);
            List<Keyword> keywords = ts.findTaxonomyKeyword(publicationId, keywordId, kwywordType);
            // A null or empty result leaves every property as it was; otherwise only the first
            // keyword returned is used.
            if (!(keywords == null || keywords.isEmpty())) {
                Keyword keyword = keywords.get(0);
                super.setHasKeywordChildren(keyword.hasKeywordChildren());
                super.setKeywordAbstract(keyword.isKeywordAbstract());
                super.setKeywordDepth(keyword.getKeywordDepth());
                super.setKeywordDescription(keyword.getKeywordDescription());
                super.setKeywordName(keyword.getKeywordName());
                super.setKeywordKey(keyword.getKeywordKey());
                super.setKeywordLeft(keyword.getKeywordLeft());
                super.setKeywordMeta(keyword.getKeywordMeta());
                super.setKeywordNavigable(keyword.isKeywordNavigable());
                super.setKeywordRight(keyword.getKeywordRight());

                // The parent is stored as a new lazy keyword that holds only its two URIs, so its
                // details load only when one of its own guarded getters is called.
                Keyword parentKeyword = keyword.getParentKeyword();
                if (parentKeyword != null) {
                    super.setParentKeyword(new LazyKeywordImpl(parentKeyword.getTaxonomyURI(),
                            parentKeyword.getKeywordURI()));
                }
                super.setReferencedContentCount(keyword.getReferencedContentCount());
                // Related URIs are appended one at a time through addRelatedKeywordURI.
                for (String kUri : keyword.getRelatedKeywordURIS()) {
                    super.addRelatedKeywordURI(kUri);
                }
            }
        } catch (Exception e) {
            // Any exception is logged and not rethrown, so the getter that triggered the load
            // still returns normally with the superclass values.
            LOG.error("Failed to lazy load keyword properties.", e);
        }
    }
}
