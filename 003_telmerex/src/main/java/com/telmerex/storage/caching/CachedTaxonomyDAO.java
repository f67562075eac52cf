/*
 * Wraps another TaxonomyDAO and adds three caches. Full taxonomies, filtered taxonomies and
 * per-keyword item lists share one cache, taxonomy-wide keyword counts use a second and keyword
 * metadata a third. Each cached read checks isNotInTransaction first; inside a transaction it
 * calls the wrapped DAO without touching any cache. Filtered taxonomies and keyword lists are
 * registered as dependants of the full-taxonomy key (namespace, publication, taxonomy), which
 * store(TaxonomyItem) and remove(int, int) invalidate in each cache. The remaining methods are
 * forwarded without caching or invalidation.
 */
package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheElement;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.storage.KeywordMeta;
import com.telmerex.storage.KeywordRelation;
import com.telmerex.storage.TaxonomyItem;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.TaxonomyDAO;
import com.telmerex.taxonomies.Keyword;
import com.telmerex.util.ObjectSizeProvider;
import com.telmerex.util.TCMURI;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Implementation of the {@link TaxonomyDAO} interface which caches
 * the result of specific methods.
 * <p>
 * This implementation wraps another implementation of the {@link TaxonomyDAO} interface and
 * uses the caching layer for the following methods:
 * </p>
 * <ul>
 * <li>{@link #store(TaxonomyItem)}</li>
 * <li>{@link #findTaxonomy(int, int)}</li>
 * <li>{@link #remove(int, int)}</li>
 * <li>{@link #getKeywordCount(int, int, com.telmerex.taxonomies.Keyword[])}</li>
 * <li>{@link #getKeywordMetadata(int, int)}</li>
 * </ul>
 * <strong>All other methods are forwarded to the wrapped DAO implementation, without any
 * caching.</strong>
 */
@Component("CachedTaxonomyDAO")
@Scope("prototype")
public class CachedTaxonomyDAO
    extends CachedBaseDAO
    implements TaxonomyDAO 
{
    /** Standard SLF4J Logging system. */
    private static final Logger LOG = LoggerFactory.getLogger(CachedTaxonomyDAO.class);
    /** Constant identifying the separator of the cache key elements. */
    private static final String KEY_SEPARATOR = "-";
    /**
     * The wrapped DAO, kept under its TaxonomyDAO type; the constructor's cast throws
     * ClassCastException if it is anything else.
     */
    private final TaxonomyDAO taxonomyDAO;
    /**
     * The names passed to getCache in these three fields must match the literal names used in the
     * invalidate and addDependency calls below. These fields are not final, but the shown code
     * assigns them only at construction.
     */
    private Cache taxonomyCache = CacheFactory.getInstance().getCache("com.telmerex.broker.Taxonomies.Taxonomy");
    private Cache keywordCountCache = CacheFactory.getInstance().getCache("com.telmerex.broker.Taxonomy.KeywordCount");
    private Cache keywordMetaCache = CacheFactory.getInstance().getCache("com.telmerex.broker.Taxonomies.Meta");

    public CachedTaxonomyDAO(BaseDAO wrappedDAO) {
        super(wrappedDAO);

        taxonomyDAO = (TaxonomyDAO) wrappedDAO;
    }

    /** {@inheritDoc} */
    @Override
    public List<TCMURI> findTaxonomies(final int publicationId) throws StorageException {
        return taxonomyDAO.findTaxonomies(publicationId);
    }

    /** {@inheritDoc} */
    @Override
    public TaxonomyItem findTaxonomyItem(int internalId) throws StorageException {
        return taxonomyDAO.findTaxonomyItem(internalId);
    }

    /** {@inheritDoc} */
    @Override
    public List<TaxonomyItem> findTaxonomy(int publicationId, int taxonomyId) throws StorageException {
        if (isNotInTransaction()) {
            LOG.debug("Retrieving full taxonomy from cache");
            // The key is the triple (namespace, publication, taxonomy), e.g. (1, 5, 7); keyword
            // counts and metadata use the same triple in their own caches, and store and remove
            // rebuild it for invalidation.
            final Serializable taxonomyKey = KeyGenerator.createKey(getNamespaceId(), publicationId, taxonomyId);
            List<TaxonomyItem> taxonomyItems = (List) taxonomyCache.get(taxonomyKey);
            if (taxonomyItems == null) {
                LOG.debug("Cache miss, taxonomy not in cache, retrieving and storing in cache");
                taxonomyItems = taxonomyDAO.findTaxonomy(publicationId, taxonomyId);
                // Unlike the keyword-list lookup, the result is put without a null or empty check.
                taxonomyCache.put(taxonomyKey, taxonomyItems);
            }

            return taxonomyItems;
        }

        return taxonomyDAO.findTaxonomy(publicationId, taxonomyId);
    }

    /** {@inheritDoc} */
    @Override
    public List<TaxonomyItem> findTaxonomyKeyword(int publicationId, int keywordId, int itemType) throws StorageException {
        if (isNotInTransaction()) {
            LOG.debug("Retrieving Keyword List from cache");
            // Uses four parts, where the full-taxonomy key in the same cache uses three.
            final Serializable key = KeyGenerator.createKey(getNamespaceId(), publicationId, keywordId, itemType);
            List<TaxonomyItem> foundKeywords = (List) taxonomyCache.get(key);
            if (foundKeywords == null) {
                LOG.debug("Cache miss, Keyword list not in cache, retrieving and storing in cache");
                foundKeywords = taxonomyDAO.findTaxonomyKeyword(publicationId, keywordId, itemType);
                // Empty or null results are not cached. For a non-empty list keyed (1, 5, 42, 16)
                // whose first item is in taxonomy 7, the entry is made to depend on the
                // full-taxonomy key (1, 5, 7); only the first item decides that parent.
                if (foundKeywords != null && !foundKeywords.isEmpty()) {
                    taxonomyCache.put(key, foundKeywords);
                    // Invalidate the keyword list together with its parent taxonomy.
                    taxonomyCache.addDependency(key, "com.telmerex.broker.Taxonomies.Taxonomy", KeyGenerator.createKey(getNamespaceId(), publicationId, foundKeywords.get(0).getTaxonomyId()));
                }
            }

            return foundKeywords;
        }

        return taxonomyDAO.findTaxonomyKeyword(publicationId, keywordId, itemType);
    }

    /** {@inheritDoc} */
    @Override
    public List<TaxonomyItem> findTaxonomy(int publicationId, int taxonomyId, int contextKeywordId, int contextItemType, Keyword[] selectedKeywords, String taxonomyFilter) throws StorageException {
        // Only cache the filtered taxonomy if no selected keywords are provided and no transaction is active.
        if ((selectedKeywords != null && selectedKeywords.length > 0) || !isNotInTransaction()) {
            // A non-empty keyword selection or an active transaction skips the cache entirely,
            // while a null or empty array can be cached.
            return taxonomyDAO.findTaxonomy(publicationId, taxonomyId, contextKeywordId, contextItemType, selectedKeywords, taxonomyFilter);
        }

        // Generate a key for the filtered taxonomy
        final String filteredTaxonomyKey = getNamespaceId() + KEY_SEPARATOR + publicationId + KEY_SEPARATOR + taxonomyId
            + KEY_SEPARATOR + contextKeywordId + KEY_SEPARATOR + contextItemType + KEY_SEPARATOR + taxonomyFilter;
        // The string key for namespace 1, publication 5, taxonomy 7, context keyword 0, context
        // item type 0 and a null filter is "1-5-7-0-0-null", since concatenation renders null as
        // "null". An element flagged as a placeholder counts as a miss.
        final CacheElement element = taxonomyCache.getCacheElement(filteredTaxonomyKey);
        if (element != null && !element.isPlaceHolder()) {
            // Hits are unwrapped from ResultWrapper, the type every put under such a key stores.
            return ((ResultWrapper) element.getValue()).getTaxonomyItems();
        }

        // Built only to name the parent that this filtered result depends on.
        final Serializable taxonomyKey = KeyGenerator.createKey(getNamespaceId(), publicationId, taxonomyId);
        // The selectedKeywords passed on here is null or empty.
        final List<TaxonomyItem> taxonomyItems = taxonomyDAO.findTaxonomy(publicationId, taxonomyId, contextKeywordId, contextItemType, selectedKeywords, taxonomyFilter);
        // Wrapping gives the cache an ObjectSizeProvider for the whole list, so its size estimate
        // is the sum of the item sizes.
        final ResultWrapper resultWrapper = new ResultWrapper(taxonomyItems);
        taxonomyCache.put(filteredTaxonomyKey, resultWrapper);
        // Use the complete taxonomy key as dependency for the filtered taxonomy. By doing this all filtered taxonomies can be
        // discarded by one simple invalidate on the complete taxonomy.
        taxonomyCache.addDependency(filteredTaxonomyKey, "com.telmerex.broker.Taxonomies.Taxonomy", taxonomyKey);

        return taxonomyItems;
    }

    /**
     * Custom implementation of the {@link ObjectSizeProvider} interface in order to make
     * a reasonable estimation of the size of a filtered taxonomy.
     */
    private static class ResultWrapper
        implements ObjectSizeProvider
    {
        private List<TaxonomyItem> taxonomyItems;

        private ResultWrapper(final List<TaxonomyItem> taxonomyItems) {
            this.taxonomyItems = taxonomyItems;
        }

        private List<TaxonomyItem> getTaxonomyItems() {
            return this.taxonomyItems;
        }

        /** {@inheritDoc} */
        public int getObjectSize() {
            // Sums each item's own estimate: items of 100 and 250 give 350, and an empty list
            // gives 0.
            int totalSize = 0;
            for (TaxonomyItem item : taxonomyItems) {
                totalSize += item.getObjectSize();
            }

            return totalSize;
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<TaxonomyItem> findTaxonomyKeywordsByContent(int publicationId, int taxonomyId, int[] contentIds, int itemType) throws StorageException {
        return taxonomyDAO.findTaxonomyKeywordsByContent(publicationId, taxonomyId, contentIds, itemType);
    }

    /** {@inheritDoc} */
    @Override
    public TaxonomyItem store(final TaxonomyItem taxonomyItem) throws StorageException {
        // The wrapped store runs first, and the keys below come from the item passed in, not from
        // the returned one.
        final TaxonomyItem storedTaxonomyItem = taxonomyDAO.store(taxonomyItem);

        // One key, built from the item's own namespace, publication and taxonomy ids, is
        // invalidated in all three taxonomy caches; filtered and keyword-list entries are
        // registered as its dependants.
        final Serializable generatedKey = KeyGenerator.createKey(taxonomyItem.getNamespaceId(), taxonomyItem.getPublicationId(), taxonomyItem.getTaxonomyId());
        invalidate("com.telmerex.broker.Taxonomies.Taxonomy", generatedKey);
        invalidate("com.telmerex.broker.Taxonomy.KeywordCount", generatedKey);
        invalidate("com.telmerex.broker.Taxonomies.Meta", generatedKey);
        // The item-meta entry is keyed by the item's own id instead of its taxonomy id, e.g. (1,
        // 5, 42) for item 42.
        invalidate("com.telmerex.storage.ItemMeta", createItemMetaCacheKey(taxonomyItem));
        return storedTaxonomyItem;
    }

    /** {@inheritDoc} */
    @Override
    public KeywordRelation store(final KeywordRelation keywordRelation) throws StorageException {
        // Keyword relations are stored without any invalidation.
        return taxonomyDAO.store(keywordRelation);
    }

    /** {@inheritDoc} */
    @Override
    public void flushCaches() throws StorageException {
        taxonomyDAO.flushCaches();
    }

    /** {@inheritDoc} */
    @Override
    public void remove(final int publicationId, final int taxonomyId) throws StorageException {
        taxonomyDAO.remove(publicationId, taxonomyId);
        // Unlike store, the namespace comes from getNamespaceId(), as only ids are passed in, and
        // no item-meta entry is invalidated here.
        final Serializable generatedKey = KeyGenerator.createKey(getNamespaceId(), publicationId, taxonomyId);
        invalidate("com.telmerex.broker.Taxonomies.Taxonomy", generatedKey);
        invalidate("com.telmerex.broker.Taxonomy.KeywordCount", generatedKey);
        invalidate("com.telmerex.broker.Taxonomies.Meta", generatedKey);
    }

    /** {@inheritDoc} */
    @Override
    public List<KeywordMeta> getKeywordMetadata(final int publicationId,
                                                final int taxonomyId) throws StorageException {
        if (isNotInTransaction()) {
            final Serializable key = KeyGenerator.createKey(getNamespaceId(), publicationId, taxonomyId);
            List<KeywordMeta> keywordMetas = (List) keywordMetaCache.get(key);
            if (keywordMetas == null) {
                LOG.debug("Cache miss, Taxonomy keyword metadata was not cached, retrieving and storing in cache");
                keywordMetas = taxonomyDAO.getKeywordMetadata(publicationId, taxonomyId);
                // Put unconditionally, as in the unfiltered findTaxonomy.
                keywordMetaCache.put(key, keywordMetas);
            }

            return keywordMetas;
        }

        return taxonomyDAO.getKeywordMetadata(publicationId, taxonomyId);
    }

    /** {@inheritDoc} */
    @Override
    public Integer getRecalculatedKeywordCount(final int publicationId,
                                               final int keywordId) throws StorageException {
        return taxonomyDAO.getRecalculatedKeywordCount(publicationId, keywordId);
    }

    /** {@inheritDoc} */
    @Override
    public Map<Integer, Long> getRecalculatedKeywordCounts(final int publicationId,
                                                           final int taxonomyId) throws StorageException {
        return taxonomyDAO.getRecalculatedKeywordCounts(publicationId, taxonomyId);
    }

    /** {@inheritDoc} */
    @Override
    public Integer getKeywordCount(final int publicationId,
                                   final int keywordId) throws StorageException {
        // Forwards to the wrapped getRecalculatedKeywordCount, so it returns what
        // getRecalculatedKeywordCount returns, with nothing cached.
        return taxonomyDAO.getRecalculatedKeywordCount(publicationId, keywordId);
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, Integer> getKeywordCount(final int publicationId,
                                                final int taxonomyId,
                                                final Keyword[] selectedKeywords) throws StorageException {
        if (isNotInTransaction()) {
            // Only a non-null, zero-length array is cached; a null array falls through to the
            // uncached call below.
            if (selectedKeywords != null && selectedKeywords.length == 0) {
                final Serializable key = KeyGenerator.createKey(getNamespaceId(), publicationId, taxonomyId);
                Map<String, Integer> keywordCounts = (Map) keywordCountCache.get(key);
                if (keywordCounts == null) {
                    LOG.debug("Cache miss, Taxonomy Keyword Counts not in cache, retrieving and storing in cache");
                    // On a miss the wrapped DAO is given null rather than the empty array.
                    keywordCounts = taxonomyDAO.getKeywordCount(publicationId, taxonomyId, null);
                    keywordCountCache.put(key, keywordCounts);
                }

                return keywordCounts;
            }

            // Reached for both a null and a non-empty selection.
            return taxonomyDAO.getKeywordCount(publicationId, taxonomyId, selectedKeywords);
        }

        return taxonomyDAO.getKeywordCount(publicationId, taxonomyId, selectedKeywords);
    }

    /** {@inheritDoc} */
    @Override
    public List<TaxonomyItem> findTaxonomiesByType(final int publicationId,
                                                   final int itemType) throws StorageException {
        return taxonomyDAO.findTaxonomiesByType(publicationId, itemType);
    }

    /** {@inheritDoc} */
    @Override
    public void removeTaxonomiesByType(final int publicationId,
                                       final int itemType) throws StorageException {
        // Forwarded without invalidating any cache entry.
        taxonomyDAO.removeTaxonomiesByType(publicationId, itemType);
    }

    /**
     * Private helper method to create an 'Item Meta' cache key based on the specified
     * taxonomy item.
     *
     * @param item The taxonomy item instance to generate the key for.
     * @return An {@link Serializable} key containing the namespace id, the publication id and keyword item id.
     * @see #store(TaxonomyItem)
     */
    private static Serializable createItemMetaCacheKey(final TaxonomyItem item) {
        return KeyGenerator.createKey(item.getNamespaceId(), item.getPublicationId(), item.getId());
    }
}
