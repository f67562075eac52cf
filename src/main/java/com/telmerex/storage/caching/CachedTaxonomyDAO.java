/*
 * Wraps a TaxonomyDAO and serves some reads from three cache regions taken from CacheFactory:
 * taxonomy lists, keyword counts and keyword metadata. Each cached read checks
 * isNotInTransaction() first; inside a transaction it goes straight to the wrapped DAO and puts
 * nothing in the cache. On a miss, the read loads from the wrapped DAO and stores the result under
 * a key built by KeyGenerator. Keyword lists and filtered trees are registered with addDependency
 * on the two-part (publication, taxonomy) key. Taxonomy item store and remove call the wrapped DAO
 * first and then invalidate that same two-part key in all three regions. The remaining methods
 * pass straight through.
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

@Component("CachedTaxonomyDAO")
@Scope("prototype")
public class CachedTaxonomyDAO extends CachedBaseDAO implements TaxonomyDAO {

    private static final Logger LOG = LoggerFactory.getLogger(CachedTaxonomyDAO.class);
    /**
     * Joins the parts of the string key that findTaxonomy builds for filtered trees.
     */
    private static final String KEY_SEPARATOR = "-";

    private final TaxonomyDAO taxonomyDAO;
    /**
     * Holds three kinds of entry side by side: full taxonomy lists under (publication, taxonomy),
     * keyword lists under (publication, keyword, itemType), and ResultWrapper values under
     * dash-joined string keys.
     */
    private Cache taxonomyCache;
    private Cache keywordCountCache;
    private Cache keywordMetaCache;


    /**
     * The cast throws ClassCastException when wrappedDAO is not a TaxonomyDAO.
     */
    public CachedTaxonomyDAO(BaseDAO wrappedDAO) {
        super(wrappedDAO);
        this.taxonomyDAO = (TaxonomyDAO) wrappedDAO;
        // These region names must match, character for character, the strings passed to invalidate
        // and addDependency further down, or those calls will target a different region.
        this.taxonomyCache = CacheFactory.getInstance().getCache("com.telmerex.broker.Taxonomies.Taxonomy");
        this.keywordCountCache = CacheFactory.getInstance().getCache("com.telmerex.broker.Taxonomy.KeywordCount");
        this.keywordMetaCache = CacheFactory.getInstance().getCache("com.telmerex.broker.Taxonomies.Meta");
    }

    @Override
    public List<TCMURI> findTaxonomies(int publicationId) throws StorageException {
        // Not cached, so every call reaches the wrapped DAO.
        return taxonomyDAO.findTaxonomies(publicationId);
    }

    @Override
    public TaxonomyItem findTaxonomyItem(int internalId) throws StorageException {
        return taxonomyDAO.findTaxonomyItem(internalId);
    }

    @Override
    public List<TaxonomyItem> findTaxonomy(int publicationId, int taxonomyId) throws StorageException {
        // Outside a transaction the cache is used; inside one, the else branch reads straight from
        // the wrapped DAO.
        if (isNotInTransaction()) {
            LOG.debug("Retrieving full taxonomy from cache");
            Serializable taxonomyKey = KeyGenerator.createKey(publicationId, taxonomyId);
            List<TaxonomyItem> taxonomyItems = (List<TaxonomyItem>) taxonomyCache.get(taxonomyKey);
            if (taxonomyItems == null) {
                LOG.debug("Cache miss, taxonomy not in cache, retrieving and storing in cache");
                taxonomyItems = taxonomyDAO.findTaxonomy(publicationId, taxonomyId);
                // The loaded list is stored as it is, with no null or empty check, unlike in
                // findTaxonomyKeyword.
                taxonomyCache.put(taxonomyKey, taxonomyItems);
            }
            return taxonomyItems;
        } else {
            return taxonomyDAO.findTaxonomy(publicationId, taxonomyId);
        }
    }

    @Override
    public List<TaxonomyItem> findTaxonomyKeyword(int publicationId, int keywordId, int itemType) throws StorageException {
        if (isNotInTransaction()) {
            LOG.debug("Retrieving Keyword List from cache");
            // This three-part key lives in the same region as the two-part full-taxonomy keys.
            Serializable key = KeyGenerator.createKey(publicationId, keywordId, itemType);
            List<TaxonomyItem> foundKeywords = (List<TaxonomyItem>) taxonomyCache.get(key);
            if (foundKeywords == null) {
                LOG.debug("Cache miss, Keyword list not in cache, retrieving and storing in cache");
                foundKeywords = taxonomyDAO.findTaxonomyKeyword(publicationId, keywordId, itemType);
                // Only non-empty lists are cached, because the dependency key reads get(0); an
                // empty list would throw IndexOutOfBoundsException. Null or empty results are
                // fetched again on every call. For example, keyword 12 in publication 5 whose
                // first item has taxonomy id 3 is made dependent on key (5, 3).
                if (foundKeywords != null && !foundKeywords.isEmpty()) {
                    taxonomyCache.put(key, foundKeywords);
                    taxonomyCache.addDependency(key, "com.telmerex.broker.Taxonomies.Taxonomy",
                            KeyGenerator.createKey(publicationId, foundKeywords.get(0).getTaxonomyId()));
                }
            }
            return foundKeywords;
        } else {
            return taxonomyDAO.findTaxonomyKeyword(publicationId, keywordId, itemType);
        }
    }

    /**
     * Find the taxonomy tree for a category. If there are no selected keywords it will return an instance that is
     * cached in the cache.
     * <p/>
     * Each cached instance depends on the full taxonomy entry, so invalidating the taxonomy also invalidates
     * the filtered instances.
     */
    @Override
    public List<TaxonomyItem> findTaxonomy(int publicationId, int taxonomyId, int contextKeywordId, int contextItemType,
                                           Keyword[] selectedKeywords, String taxonomyFilter) throws StorageException {
        // A non-empty selection, or an active transaction, skips the cache entirely. A null or
        // zero-length array continues to the cached path.
        if ((selectedKeywords != null && selectedKeywords.length > 0) || !isNotInTransaction()) {
            return taxonomyDAO.findTaxonomy(publicationId, taxonomyId, contextKeywordId, contextItemType, selectedKeywords, taxonomyFilter);
        }
        // String concatenation writes a null taxonomyFilter as "null". For example, publication 5,
        // taxonomy 3, context keyword 0, item type 16 and filter "x" give "5-3-0-16-x".
        String filteredTaxonomyKey = publicationId + KEY_SEPARATOR + taxonomyId + KEY_SEPARATOR + contextKeywordId + KEY_SEPARATOR
                + contextItemType + KEY_SEPARATOR + taxonomyFilter;
        CacheElement element = taxonomyCache.getCacheElement(filteredTaxonomyKey);

        // A missing element and a placeholder element are both treated as a miss.
        if (element == null || element.isPlaceHolder()) {
            Serializable taxonomyKey = KeyGenerator.createKey(publicationId, taxonomyId);
            List<TaxonomyItem> taxonomyItems = taxonomyDAO.findTaxonomy(publicationId, taxonomyId, contextKeywordId,
                    contextItemType, selectedKeywords, taxonomyFilter);
            // Wrapping lets the stored value report its size through getObjectSize.
            ResultWrapper resultWrapper = new ResultWrapper(taxonomyItems);
            taxonomyCache.put(filteredTaxonomyKey, resultWrapper);
            // The dependency key is the same (publication, taxonomy) key that store and remove
            // invalidate.
            taxonomyCache.addDependency(filteredTaxonomyKey, "com.telmerex.broker.Taxonomies.Taxonomy", taxonomyKey);
            return taxonomyItems;
        } else {
            // The value is cast to ResultWrapper, so anything else put under one of these string
            // keys would fail here.
            return ((ResultWrapper)element.getValue()).getTaxonomyItems();
        }
    }

    /**
     * Cache value for a filtered taxonomy tree. It reports its size as the sum of its items'
     * sizes.
     */
    private static class ResultWrapper implements ObjectSizeProvider {
        private List<TaxonomyItem> taxonomyItems;

        private ResultWrapper(List<TaxonomyItem> taxonomyItems) {
            this.taxonomyItems = taxonomyItems;
        }

        private List<TaxonomyItem> getTaxonomyItems() {
            return taxonomyItems;
        }

        @Override
        public int getObjectSize() {
            // The list must not be null, or the loop throws. An empty list gives size 0.
            int totalSize = 0;
            for (TaxonomyItem item : taxonomyItems) {
                totalSize += item.getObjectSize();
            }
            return totalSize;
        }
    }

    @Override
    public List<TaxonomyItem> findTaxonomyKeywordsByContent(int publicationId, int taxonomyId, int[] contentIds,
                                                            int itemType) throws StorageException {
        return taxonomyDAO.findTaxonomyKeywordsByContent(publicationId, taxonomyId, contentIds, itemType);
    }

    @Override
    public TaxonomyItem store(TaxonomyItem taxonomyItem) throws StorageException {
        // Invalidation runs only after the wrapped store returns. If it throws, no cache entry is
        // touched.
        TaxonomyItem storedTaxonomyItem = taxonomyDAO.store(taxonomyItem);

        // Built from the argument rather than the returned item. The same two-part key is cleared
        // in all three regions.
        Serializable generatedKey = KeyGenerator.createKey(taxonomyItem.getPublicationId(), taxonomyItem.getTaxonomyId());
        this.invalidate("com.telmerex.broker.Taxonomies.Taxonomy", generatedKey);
        this.invalidate("com.telmerex.broker.Taxonomy.KeywordCount", generatedKey);
        this.invalidate("com.telmerex.broker.Taxonomies.Meta", generatedKey);
        // This region is not one of the three fetched in the constructor. Its key is (publication,
        // item id), not (publication, taxonomy).
        this.invalidate("com.telmerex.storage.ItemMeta", createItemMetaCacheKey(taxonomyItem));
        return storedTaxonomyItem;
    }

    @Override
    public KeywordRelation store(KeywordRelation keywordRelation) throws StorageException {
        // Delegates with no cache invalidation.
        return taxonomyDAO.store(keywordRelation);
    }

    @Override
    public void flushCaches() throws StorageException {
        // Only the wrapped DAO is called; no cache region is cleared here.
        taxonomyDAO.flushCaches();
    }

    @Override
    public void remove(int publicationId, int taxonomyId) throws StorageException {
        // Deletes first, then invalidates the same three regions as store. No ItemMeta key is
        // cleared, since no item is available to build one.
        taxonomyDAO.remove(publicationId, taxonomyId);
        Serializable generatedKey = KeyGenerator.createKey(publicationId, taxonomyId);
        this.invalidate("com.telmerex.broker.Taxonomies.Taxonomy", generatedKey);
        this.invalidate("com.telmerex.broker.Taxonomy.KeywordCount", generatedKey);
        this.invalidate("com.telmerex.broker.Taxonomies.Meta", generatedKey);
    }

    @Override
    public List<KeywordMeta> getKeywordMetadata(int publicationId, int taxonomyId) throws StorageException {
        if (isNotInTransaction()) {
            Serializable key = KeyGenerator.createKey(publicationId, taxonomyId);
            // As with findTaxonomy, the loaded value is cached without a null or empty check.
            List<KeywordMeta> keywordMetas = (List<KeywordMeta>) keywordMetaCache.get(key);
            if (keywordMetas == null) {
                LOG.debug("Cache miss, Taxonomy keyword metadata was not cached, retrieving and storing in cache");
                keywordMetas = taxonomyDAO.getKeywordMetadata(publicationId, taxonomyId);
                keywordMetaCache.put(key, keywordMetas);
            }
            return keywordMetas;
        } else {
            return taxonomyDAO.getKeywordMetadata(publicationId, taxonomyId);
        }
    }

    @Override
    public Integer getRecalculatedKeywordCount(int publicationId, int keywordId) throws StorageException {
        // Not cached.
        return taxonomyDAO.getRecalculatedKeywordCount(publicationId, keywordId);
    }

    @Override
    public Map<Integer, Long> getRecalculatedKeywordCounts(int publicationId, int taxonomyId) throws StorageException {
        return taxonomyDAO.getRecalculatedKeywordCounts(publicationId, taxonomyId);
    }

    @Override
    public Integer getKeywordCount(int publicationId, int keywordId) throws StorageException {
        return taxonomyDAO.getRecalculatedKeywordCount(publicationId, keywordId);
    }

    @Override
    public Map<String, Integer> getKeywordCount(int publicationId, int taxonomyId, Keyword[] selectedKeywords)
            throws StorageException {
        if (isNotInTransaction()) {
            // Only a zero-length, non-null array uses the cache, stored under (publication,
            // taxonomy). A null array skips the cache and reaches the wrapped DAO unchanged.
            if ((selectedKeywords != null) && (selectedKeywords.length == 0)) {
                Serializable key = KeyGenerator.createKey(publicationId, taxonomyId);
                Map<String, Integer> keywordCounts = (Map<String, Integer>) keywordCountCache.get(key);
                if (keywordCounts == null) {
                    LOG.debug("Cache miss, Taxonomy Keyword Counts not in cache, retrieving and storing in cache");
                    // The wrapped DAO receives null instead of the empty array, so both inputs
                    // load the same data.
                    keywordCounts = taxonomyDAO.getKeywordCount(publicationId, taxonomyId, null);
                    keywordCountCache.put(key, keywordCounts);
                }
                return keywordCounts;
            } else {
                return taxonomyDAO.getKeywordCount(publicationId, taxonomyId, selectedKeywords);
            }
        } else {
            return taxonomyDAO.getKeywordCount(publicationId, taxonomyId, selectedKeywords);
        }
    }

    @Override
    public List<TaxonomyItem> findTaxonomiesByType(int publicationId, int itemType) throws StorageException {
        return taxonomyDAO.findTaxonomiesByType(publicationId, itemType);
    }

    @Override
    public void removeTaxonomiesByType(int publicationId, int itemType) throws StorageException {
        // Delegates with no cache invalidation.
        taxonomyDAO.removeTaxonomiesByType(publicationId, itemType);
    }

    /**
     * Two-part (publication, item id) key for the ItemMeta region, used by store.
     */
    private static Serializable createItemMetaCacheKey(TaxonomyItem item) {
        return KeyGenerator.createKey(item.getPublicationId(), item.getId());
    }
}
