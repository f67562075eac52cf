/*
 * A Keyword whose properties are fetched from the taxonomy service on first use, so it can be
 * created from only a taxonomy URI, a keyword URI and optionally a name. Each overridden getter
 * except the two URI getters checks a loaded flag and calls lazyLoad once before delegating to the
 * Keyword superclass. The name getter checks its own flag, so a name given at construction needs
 * no lookup. lazyLoad writes the fetched values back through the superclass setters.
 */
package com.telmerex.storage.mapper;

import com.telmerex.meta.CustomMeta;
import com.telmerex.storage.services.TaxonomyService;
import com.telmerex.taxonomies.Keyword;
import com.telmerex.util.TCMURI;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LazyKeywordImpl extends Keyword {

    private static final Logger LOG = LoggerFactory.getLogger(LazyKeywordImpl.class);
	private static final long serialVersionUID = -7733344777621563668L;
	/**
	 * Set as soon as lazyLoad starts; it guards every getter except the name and URI getters.
	 */
	boolean isLoaded;
    boolean isNameLoaded;
    //the keyword name is tracked separately, since it can be supplied
    //at construction without loading the other properties

    public LazyKeywordImpl(String taxonomyURI, String keywordURI, String keywordName) {
        super(taxonomyURI, keywordURI, keywordName);
        // The supplied name counts as loaded, so getKeywordName returns it without a lookup, while
        // the other getters still trigger a load.
        isNameLoaded = true;
    }

    public LazyKeywordImpl(String taxonomyURI, String keywordURI) {
        super(taxonomyURI, keywordURI);
    }


    public String getKeywordURI() {
        return super.getKeywordURI();
    }

    public List<Keyword> getParentKeywords() {
        if (!isLoaded)
            lazyLoad();
        return super.getParentKeywords();
    }

    public Keyword getParentKeyword() {
        if (!isLoaded)
            lazyLoad();
        return super.getParentKeyword();
    }

    public List<Keyword> getKeywordChildren() {
        if (!isLoaded)
            lazyLoad();
        return super.getKeywordChildren();
    }

    public String getKeywordName() {
        if (!isNameLoaded)
            lazyLoad();
        return super.getKeywordName();
    }

    public String getTaxonomyURI() {
        return super.getTaxonomyURI();
    }

    public boolean hasKeywordChildren() {
        if (!isLoaded)
            lazyLoad();
        return super.hasKeywordChildren();
    }

    public boolean isKeywordAbstract() {
        if (!isLoaded)
            lazyLoad();
        return super.isKeywordAbstract();
    }

    public boolean isKeywordNavigable() {
        if (!isLoaded)
            lazyLoad();
        return super.isKeywordNavigable();
    }

    public int getReferencedContentCount() {
        if (!isLoaded)
            lazyLoad();
        return super.getReferencedContentCount();
    }

    public String getKeywordKey() {
        if (!isLoaded)
            lazyLoad();
        return super.getKeywordKey();
    }

    public CustomMeta getKeywordMeta() {
        if (!isLoaded)
            lazyLoad();
        return super.getKeywordMeta();
    }

    public String[] getRelatedKeywordURIS() {
        if (!isLoaded)
            lazyLoad();
        return super.getRelatedKeywordURIS();
    }

    public int getKeywordLeft() {
        if (!isLoaded)
            lazyLoad();
        return super.getKeywordLeft();
    }

    public int getKeywordRight() {
        if (!isLoaded)
            lazyLoad();
        return super.getKeywordRight();
    }

    public int getKeywordDepth() {
        if (!isLoaded)
            lazyLoad();
        return super.getKeywordDepth();
    }

    public String getKeywordDescription() {
        if (!isLoaded)
            lazyLoad();
        return super.getKeywordDescription();
    }

    private void lazyLoad() {
        // Both flags are raised before the lookup, so the load runs at most once. An empty result
        // or a caught exception leaves the superclass values in place, and later getters do not
        // retry.
        isLoaded = true;
        isNameLoaded = true;
        try {
            // The keyword URI is parsed to get the publication, item id and item type that the
            // taxonomy service needs.
            TCMURI keywordURI = new TCMURI(super.getKeywordURI());
            int publicationId = keywordURI.getPublicationId();
            int keywordId = keywordURI.getItemId();
            int kwywordType = keywordURI.getItemType();
            // A new TaxonomyService is created for the keyword's publication on each load.
            TaxonomyService taxonomyService = new TaxonomyService(publicationId);
            List<Keyword> keywords = taxonomyService.findTaxonomyKeyword(publicationId, keywordId, kwywordType);
            if (keywords == null || keywords.isEmpty()) {
                return;
            }
            // Only the first keyword returned is used.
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
            Keyword parentKeyword = keyword.getParentKeyword();
            if (parentKeyword != null) {
                // The parent is wrapped in a new lazy keyword built from its URIs alone, so its
                // properties and name load only when they are read.
                super.setParentKeyword(new LazyKeywordImpl(parentKeyword.getTaxonomyURI(), parentKeyword.getKeywordURI()));
            }
            super.setReferencedContentCount(keyword.getReferencedContentCount());
            String[] relatedKeywordURIs = keyword.getRelatedKeywordURIS();
            // Related URIs are appended one at a time; because the load runs only once, they are
            // not added twice.
            for (String kUri : relatedKeywordURIs) {
                super.addRelatedKeywordURI(kUri);
            }
        } catch (Exception e) {
            // Any failure, including an unparseable URI, is logged and not rethrown; values set
            // before the failure keep what they were given.
            LOG.error("Failed to lazy load keyword properties.", e);
        }
    }
}
