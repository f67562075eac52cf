/*
 * Reads taxonomies and their keywords from storage for a publication, and rebuilds a taxonomy from
 * a deployment stream. Each instance holds a taxonomy DAO and an item-metadata DAO, either bound
 * to a transaction or not. The read methods map stored items to Keyword objects and attach custom
 * metadata looked up through those DAOs. store replaces an existing taxonomy by calling remove and
 * then create. create writes keywords and their relations, then keyword metadata, and then
 * recalculated related-item counts when the class-wide countEnabled flag is on. One store counter
 * is shared across those phases and flushes the taxonomy DAO caches every thousand writes.
 */
package com.telmerex.storage.services;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.meta.CustomMeta;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.KeywordMeta;
import com.telmerex.storage.KeywordRelation;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.TaxonomyItem;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.TaxonomyDAO;
import com.telmerex.storage.deploy.workers.TaxonomyStreamReader;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.taxonomies.Keyword;
import com.telmerex.util.TCMURI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaxonomyService
{
    /**
     * Number of counted stores between cache flushes in create. The counter carries over from one
     * phase to the next, so a flush can fall in a later phase than the writes that filled the
     * caches.
     */
    private static final int FLUSH_INTERVAL = 1000;
    private static Logger log = LoggerFactory.getLogger(TaxonomyService.class);

    private TaxonomyDAO taxonomyDAO;
    private ItemDAO itemDAO;
    private static String COUNT_CONFIG_SETTING = "CountEnabled";
    private static boolean DEFAULT_COUNT_SETTING = true;
    /**
     * Public and static, so one value applies to every instance. It is set by the static block
     * below when the class is initialized, and read in create to decide whether counts are
     * recalculated.
     */
    public static boolean countEnabled = DEFAULT_COUNT_SETTING;

    static {
        Configuration storageConfiguration = StorageManagerFactory.getConfiguration();
        Configuration taxonomyConfiguration = ConfigurationHelper.getConfiguration(storageConfiguration,
                "/Configuration/Global/Taxonomies");

        // Without a Taxonomies section the default of true is kept. With a section but no
        // CountEnabled attribute, getBooleanValue also falls back to true.
        if (taxonomyConfiguration != null) {
            countEnabled = taxonomyConfiguration.getBooleanValue(COUNT_CONFIG_SETTING, DEFAULT_COUNT_SETTING);
            log.info("Keyword count set to: {} for taxonomies", countEnabled);
        } else {
            countEnabled = DEFAULT_COUNT_SETTING;
        }
    }

    /**
     * Both DAOs are fetched for the same transaction id, so stores and removes through this
     * instance go through that transaction's DAOs.
     */
    public TaxonomyService(String transactionId, int publicationId) throws StorageException
    {
        this.taxonomyDAO = (TaxonomyDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.TAXONOMY, transactionId);
        this.itemDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.ITEM_META, transactionId);
    }

    /**
     * Variant without a transaction; both DAOs come from StorageManagerFactory.getDAO.
     */
    public TaxonomyService(int publicationId) throws StorageException
    {
        this.taxonomyDAO = (TaxonomyDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.TAXONOMY);
        this.itemDAO = (ItemDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.ITEM_META);
    }

    public List<TCMURI> findTaxonomies(int publicationId) throws StorageException
    {
        return taxonomyDAO.findTaxonomies(publicationId);
    }

    /**
     * Maps every stored item for the keyword to a Keyword and attaches the custom metadata of the
     * single item found under keywordId. The same metadata is set on each result, and none is set
     * when no item exists for that id.
     */
    public List<Keyword> findTaxonomyKeyword(int publicationId, int keywordId, int itemType) throws StorageException
    {
        List<TaxonomyItem> taxonomyItems = taxonomyDAO.findTaxonomyKeyword(publicationId, keywordId, itemType);
        ItemMeta itemMeta = itemDAO.findByPrimaryKey(publicationId, keywordId);
        log.debug("Found " + taxonomyItems.size() + " keywords for keywordId: " +  keywordId);
        List<Keyword> foundKeywords = new ArrayList<>(taxonomyItems.size());
        for (TaxonomyItem taxonomyItem : taxonomyItems) {
            Keyword taxonomyKeyword = MapperFactory.mapKeyword(taxonomyItem);
            if (itemMeta != null) {
                log.debug("Keyword " + keywordId + " has keyword metadata");
                taxonomyKeyword.setKeywordMeta(MapperFactory.mapCustomMeta(itemMeta.getCustomMetaValues()));
            }

            foundKeywords.add(taxonomyKeyword);
        }
        return foundKeywords;
    }

    public List<Keyword> findTaxonomy(int publicationId, int taxonomyId) throws StorageException
    {
        // Convenience overload: uses the taxonomy id as the context keyword and 512 as the context
        // item type, with no selected keywords and no filter.
        return findTaxonomy(publicationId, taxonomyId, taxonomyId, 512, null, null);
    }

    public List<Keyword> findTaxonomy(int publicationId, int taxonomyId, int contextKeywordId, int contextItemType, Keyword[] selectedKeywords, String taxonomyFilter) throws StorageException
    {
        log.debug("Retrieving keyword metas");
        // Metadata is loaded once for the whole taxonomy and matched to each keyword by its URI
        // string, instead of one lookup per keyword.
        Map<String, CustomMeta> keywordMeta = getTaxonomyKeywordMeta(publicationId, taxonomyId);
        log.debug("Retrieving taxonomy items");
        List<TaxonomyItem> taxonomyItems = taxonomyDAO.findTaxonomy(publicationId, taxonomyId, contextKeywordId, contextItemType, selectedKeywords, taxonomyFilter);

        List<Keyword> foundKeywords = new ArrayList<>(taxonomyItems.size());
        log.debug("Processing found keywords (" + taxonomyItems.size() + ")");

        for (TaxonomyItem taxonomyItem : taxonomyItems) {
            Keyword taxonomyKeyword = MapperFactory.mapKeyword(taxonomyItem);
            if (keywordMeta.containsKey(taxonomyKeyword.getKeywordURI())) {
                taxonomyKeyword.setKeywordMeta(keywordMeta.get(taxonomyKeyword.getKeywordURI()));
            }
            foundKeywords.add(taxonomyKeyword);
        }

        return foundKeywords;
    }

    public List<Keyword> findTaxonomyKeywordsByContent(int publicationId, int[] contentIds, int itemType) throws StorageException {

        // Delegates with -1 as the taxonomy id.
        return findTaxonomyKeywordsByContent(publicationId, -1, contentIds, itemType);

    }

    public List<Keyword> findTaxonomyKeywordsByContent(int publicationId, int taxonomyId, int[] contentIds, int itemType) throws StorageException {

        List<TaxonomyItem> taxonomyItems = taxonomyDAO.findTaxonomyKeywordsByContent(publicationId, taxonomyId, contentIds, itemType);

        List<Keyword> foundKeywords = new ArrayList<>();

        for (TaxonomyItem taxonomyItem : taxonomyItems) {

            // Only items of the storage Keyword type are mapped. Any other TaxonomyItem subtype
            // from the DAO is dropped, so the result can be shorter than the DAO list.
            if (taxonomyItem instanceof com.telmerex.storage.Keyword) {

                Keyword taxonomyKeyword = MapperFactory.mapKeyword(taxonomyItem);
                foundKeywords.add(taxonomyKeyword);
            }
        }

        return foundKeywords;
    }

    public void store(int publicationId, int taxonomyId, TaxonomyStreamReader streamReader) throws StorageException
    {
        // An existing taxonomy with this id is removed entirely, including its keyword metadata,
        // before the new one is created, so storing replaces rather than merges.
        if (taxonomyExists(publicationId, taxonomyId))
        {
            log.debug("Taxonomy is already stored, removing and recreating");
            remove(publicationId, taxonomyId);
        }
        create(publicationId, taxonomyId, streamReader);
    }

    /**
     * Linear scan over all taxonomy URIs of the publication, comparing only the item id.
     */
    private boolean taxonomyExists(int publicationId, int taxonomyId) throws StorageException
    {
        List<TCMURI> foundTaxonomies = findTaxonomies(publicationId);
        for (TCMURI taxonomyUri : foundTaxonomies)
        {
            if (taxonomyUri.getItemId() == taxonomyId)
            {
                return true;
            }
        }
        return false;
    }

    private void create(int publicationId, int taxonomyId, TaxonomyStreamReader streamReader) throws StorageException
    {
        log.debug("Starting loading taxonomy from transaction log");
        List<TaxonomyItem> taxonomyItems = new ArrayList<>();
        // All keywords are read into memory before any is stored. Relations and metadata are
        // requested from the same reader only after this loop finishes.
        for (TaxonomyItem taxonomyItem : streamReader.keywordIterator()) {
            taxonomyItems.add(taxonomyItem);
        }
        log.debug("Finished loading taxonomy from transaction log");

        // Relations are keyed by the keyword URI string, built below with version 0.
        Map<String, List<KeywordRelation>> taxonomyRelatedKeywords = streamReader.keywordRelations();
        log.debug("Loading keyword relations from transaction log");
        int storeCount = 0;

        log.info("Starting storing: {} keywords to storage" , taxonomyItems.size());
        Iterator<TaxonomyItem> taxIterator = taxonomyItems.iterator();
        while(taxIterator.hasNext()) {
            TaxonomyItem taxonomyItem = taxIterator.next();

            // The key is built from the item as read, before store replaces the reference, in the
            // same form as the relation map keys.
            String keywordUri = new TCMURI(taxonomyItem.getPublicationId(), taxonomyItem.getId(), taxonomyItem.getItemType(), 0).toString();
            // The DAO returns the stored item, which carries the internal id the relations need. A
            // null return skips the relation step for that keyword.
            taxonomyItem = taxonomyDAO.store(taxonomyItem);
            // With 1,500 keywords, the caches are flushed after the 1,000th store and the counter
            // carries 500 into the metadata phase, so the next flush comes after 500 metadata
            // stores. Relation stores do not advance the counter.
            if ((++storeCount) >= FLUSH_INTERVAL) {
                taxonomyDAO.flushCaches();
                storeCount = 0;
            }
            if (taxonomyItem != null && taxonomyRelatedKeywords.containsKey(keywordUri)) {
                // Whenever a stored keyword has relations, the caches are flushed before those
                // relations are written, whatever the counter says.
                taxonomyDAO.flushCaches();
                List<KeywordRelation> keywordRelations = taxonomyRelatedKeywords.get(keywordUri);
                for (KeywordRelation keywordRelation : keywordRelations) {
                    // Each relation is pointed at the stored keyword's internal id before it is
                    // written; that id is only available after the keyword's own store.
                    keywordRelation.getKeywordRelationPK().setNodeId(taxonomyItem.getInternalId());
                    taxonomyDAO.store(keywordRelation);
                }
            }
        }
        log.info("Finished storing keywords into storage");
        // Clearing these references means the keyword list and the relation map are no longer held
        // here while metadata is loaded.
        taxonomyRelatedKeywords = null;
        taxonomyItems = null;


        log.debug("Started loading keyword metadata from transactionlog");
        List<ItemMeta> itemMetas = new ArrayList<>();
        for (ItemMeta itemMeta : streamReader.keywordMetaIterator()) {
            itemMetas.add(itemMeta);
        }
        log.debug("Finished loading keyword metadata from transactionlog");

        log.debug("Starting storing keyword metadata for: {} keywords", itemMetas.size());
        Iterator<ItemMeta> itemIterator = itemMetas.iterator();
        while (itemIterator.hasNext()) {
            ItemMeta itemMeta = itemIterator.next();
            itemDAO.store(itemMeta);
            if ((++storeCount) >= FLUSH_INTERVAL) {
                taxonomyDAO.flushCaches();
                storeCount = 0;
            }
        }
        log.info("Finished storing keyword metadata");

        if(countEnabled) {

            log.info("Updating keyword counts for taxonomy: {}", taxonomyId);
            // Counts come back keyed by internal keyword id. Each item is reloaded, given its
            // count narrowed to int, and stored again, and each store advances the shared flush
            // counter.
            Map<Integer, Long> keywordCounts = taxonomyDAO.getRecalculatedKeywordCounts(publicationId, taxonomyId);
            for (Map.Entry<Integer, Long> count : keywordCounts.entrySet()) {
                TaxonomyItem ti = taxonomyDAO.findTaxonomyItem(count.getKey());
                ti.setTotalRelatedItems(count.getValue().intValue());
                taxonomyDAO.store(ti);
                if ((++storeCount) >= FLUSH_INTERVAL) {
                    taxonomyDAO.flushCaches();
                    storeCount = 0;
                    log.debug("Flushing count storage");
                }
            }
        } else {
            log.debug("Keyword count disabled for taxonomies");
        }
    }

    public void remove(int publicationId, int taxonomyId) throws StorageException
    {
        // The keyword metadata list comes from the taxonomy DAO and is read first. Each entry is
        // deleted through the item DAO, and only then are the taxonomy's own rows removed.
        List<KeywordMeta> keywordMetas = taxonomyDAO.getKeywordMetadata(publicationId, taxonomyId);
        for (KeywordMeta keywordMeta : keywordMetas) {

            itemDAO.remove(keywordMeta.getPublicationId(), keywordMeta.getItemId());

        }
        taxonomyDAO.remove(publicationId, taxonomyId);
    }

    /**
     * Builds the map from URI string to metadata that findTaxonomy uses. If two entries give the
     * same URI string, the later one wins.
     */
    private Map<String, CustomMeta> getTaxonomyKeywordMeta(int publicationId, int taxonomyId) throws StorageException
    {
        Map<String, CustomMeta> metaValues = new HashMap<>();

        List<KeywordMeta> keywordMetas = taxonomyDAO.getKeywordMetadata(publicationId, taxonomyId);

        for (KeywordMeta keywordMeta : keywordMetas)
        {
            TCMURI keywordURI = new TCMURI(keywordMeta.getPublicationId(), keywordMeta.getItemId(), keywordMeta.getItemType(), keywordMeta.getItemType());
            metaValues.put(keywordURI.toString(), MapperFactory.mapCustomMeta(keywordMeta.getCustomMetaValues()));
        }

        return metaValues;
    }

    /**
     * Orders keywords by the width of their left/right span; a null argument in either position is
     * ordered first. A keyword with left 2 and right 10 (span 8) sorts before one with left 1 and
     * right 20 (span 19).
     */
    private static class KeywordsBackwards implements Comparator<Keyword> {

        @Override
        public int compare(Keyword first, Keyword second) {
            if (first == null) {
                return -1;
            }
            if (second == null) {
                return 1;
            }
            // The smaller left/right span sorts first
            return (first.getKeywordRight()-first.getKeywordLeft()) - (second.getKeywordRight()-second.getKeywordLeft());
        }

    }
}
