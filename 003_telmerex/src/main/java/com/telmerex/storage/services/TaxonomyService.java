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
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.storage.dao.TaxonomyDAO;
import com.telmerex.storage.deploy.workers.TaxonomyStreamReader;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.taxonomies.Keyword;
import com.telmerex.util.TCMURI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service to provide functionality for storing taxonomies and their metadata
 * A taxonomy consists of Taxonomy keywords and Keyword metadata
 * Taxonomy as well as keyword metadata reside in the Storage persistence storage layer
 */
public class TaxonomyService {
    private static final Logger LOG = LoggerFactory.getLogger(TaxonomyService.class);
    private static final int FLUSH_INTERVAL = 1000;

    private TaxonomyDAO taxonomyDAO;
    private ItemDAO itemDAO;

    private static String COUNT_CONFIG_SETTING = "CountEnabled";
    private static boolean DEFAULT_COUNT_SETTING = true;
    public static boolean countEnabled = DEFAULT_COUNT_SETTING;
    static {
        // The setting is read once, when the class loads. countEnabled is true when the Taxonomies
        // section or the CountEnabled value is missing, and it is public and mutable afterwards.
        final Configuration storageConfiguration = StorageManagerFactory.getConfiguration();
        final Configuration taxonomyConfiguration = ConfigurationHelper.getConfiguration(storageConfiguration, "/Configuration/Global/Taxonomies");
        if (taxonomyConfiguration != null) {
            countEnabled = taxonomyConfiguration.getBooleanValue(COUNT_CONFIG_SETTING, DEFAULT_COUNT_SETTING);
            LOG.info("Keyword count set to: {} for taxonomies", countEnabled);
        } else {
            countEnabled = DEFAULT_COUNT_SETTING;
        }
    }

    /**
     * Initializes TaxonomyService with transaction
     * @param transactionId
     * @param transactionalPublicationId
     * @throws StorageException
     */
    public TaxonomyService(final String transactionId, int transactionalPublicationId) throws StorageException {
        // Both DAOs are bound to the same publication and transaction, so keyword and metadata
        // writes share that transaction.
        this.taxonomyDAO = (TaxonomyDAO)StorageManagerFactory.getDAOForTransaction(transactionalPublicationId, StorageTypeMapping.TAXONOMY, transactionId);
        this.itemDAO = (ItemDAO)StorageManagerFactory.getDAOForTransaction(transactionalPublicationId, StorageTypeMapping.ITEM_META, transactionId);
    }

    /**
     * Initializes TaxonomyService without transaction
     *
     * @param transactionalPublicationId The id of the publication the taxonomy has to be part of
     * @throws StorageException
     */
    public TaxonomyService(final int transactionalPublicationId) throws StorageException {
        // Without a transaction id, the DAOs come from the non-transactional factory method.
        this.taxonomyDAO = (TaxonomyDAO)StorageManagerFactory.getDAO(transactionalPublicationId, StorageTypeMapping.TAXONOMY);
        this.itemDAO = (ItemDAO)StorageManagerFactory.getDAO(transactionalPublicationId, StorageTypeMapping.ITEM_META);
    }

    /**
     * Returns the URIs of all taxonomies in a publication
     *
     * @param publicationId id of the publication the items belong to
     * @return list of taxonomies
     * @throws StorageException
     */
    public List<TCMURI> findTaxonomies(int publicationId) throws StorageException {
        return taxonomyDAO.findTaxonomies(publicationId);
    }

    /**
     * Method to find the keywords a keyword is referring to
     *
     * @param publicationId
     * @param keywordId
     * @param namespaceId
     * @return
     * @throws StorageException
     *
     */
    public List<Keyword> findTaxonomyKeyword(int publicationId, int keywordId, int namespaceId) throws StorageException {
        final List<TaxonomyItem> items = taxonomyDAO.findTaxonomyKeyword(publicationId, keywordId, namespaceId);
        ItemMeta meta = itemDAO.findByPrimaryKey(publicationId, keywordId);
        LOG.debug("Found " + items.size() + " keywords for keywordId: " + keywordId);
        final List<Keyword> keywords = new ArrayList<Keyword>(items.size());
        for (TaxonomyItem item: items) {
            final Keyword keyword = MapperFactory.mapKeyword(item);
            if (meta != null) {
                LOG.debug("Keyword " + keywordId + " has keyword metadata");
                // Metadata is fetched once for keywordId, and that same metadata is attached to
                // every keyword returned.
                keyword.setKeywordMeta(MapperFactory.mapCustomMeta(meta.getCustomMetaValues()));
            }
            keywords.add(keyword);
        }
        return keywords;
    }

    /**
     * Returns all keywords that belong to the taxonomy organizational item, including keyword metadata if available
     * This call does not return keywords related to other items, use findTaxonomyKeywordsByContent for that
     *
     * @param publicationId  ID of the publication that holds this organizational item
     * @param itemId ID of the organizational item to find keywords for
     * @return Returns a list of all keywords that belong to the taxonomy item, including metadata if those are available
     * @throws StorageException
     */
    public List<Keyword> findTaxonomy(int publicationId, int itemId) throws StorageException
    {
        // itemId is passed as both the organizational item and the keyword. Null requestedKeywords
        // and null search mean all keywords and no title filter.
        return findTaxonomy(publicationId, itemId, itemId, 512, null, null);
    }

    /**
     * Attempts to find keywords related to the provided keyword identified by the keywordId parameter within the specified organizational item
     *
     * @param publicationId    ID of the publication where the keyword and organizational item reside
     * @param itemId ID of the organizational item to retrieve keywords from
     * @param keywordId    ID of the keyword to find related keywords for
     * @param namespaceId    Type of the keyword (used to distinguish different types of keywords as for example categories)
     * @param requestedKeywords Specifies keywords to retrieve, can be set to null to retrieve all keywords
     * @param search Specifies a filter string that should be used in finding keywords based on the keywords's title, can be null
     * @return List of keywords related to the provided keyword
     * @throws StorageException
     */
    public List<Keyword> findTaxonomy(int publicationId, int itemId, int keywordId, int namespaceId, Keyword[] requestedKeywords, String search) throws StorageException {
        LOG.debug("Retrieving keyword metas");
        // The map is keyed by the string form of each keyword URI, so getKeywordURI must produce
        // the same format for a match.
        Map<String, CustomMeta> keywordMeta = getTaxonomyKeywordMeta(publicationId, itemId);
        LOG.debug("Retrieving taxonomy items");
        List<TaxonomyItem> foundTaxonomyItems = taxonomyDAO.findTaxonomy(publicationId, itemId, keywordId, namespaceId, requestedKeywords, search);
        List<Keyword> foundKeywords = new ArrayList<Keyword>(foundTaxonomyItems.size());
        LOG.debug("Processing found keywords (" + foundTaxonomyItems.size() + ")");
        for (TaxonomyItem taxonomyItem : foundTaxonomyItems) {
            Keyword keyword = MapperFactory.mapKeyword(taxonomyItem);
            // Keywords without an entry in the metadata map are returned without metadata. The map
            // is filled once per call rather than queried per keyword.
            if (keywordMeta.containsKey(keyword.getKeywordURI())) {
                keyword.setKeywordMeta(keywordMeta.get(keyword.getKeywordURI()));
            }
            foundKeywords.add(keyword);
        }

        return foundKeywords;
    }

    /**
     * Attempts to find keywords related to the provided keyword identified by the keywordId parameter within the specified organizational item
     *
     * @param namespaceId    Not used
     * @param publicationId    ID of the publication where the keyword and organizational item reside
     * @param itemId ID of the organizational item to retrieve keywords from
     * @param keywordId    ID of the keyword to find related keywords for
     * @param itemType Type of the keyword (used to distinguish different types of keywords as for example categories)
     * @param requestedKeywords Specifies keywords to retrieve, can be set to null to retrieve all keywords
     * @param search Specifies a filter string that should be used in finding keywords based on the keywords's title, can be null
     * @return List of keywords related to the provided keyword
     * @throws StorageException
     */
    public List<TaxonomyItem> findTaxonomyItems(int namespaceId, int publicationId, int itemId, int keywordId, int itemType, Keyword[] requestedKeywords, String search) throws StorageException {
        // namespaceId is ignored. itemType goes to the DAO in the position where the other
        // overload passes namespaceId.
        return taxonomyDAO.findTaxonomy(publicationId, itemId, keywordId, itemType, requestedKeywords, search);
    }

    /**
     * Retrieves keywords that are related to the targeted item(s)
     *
     * @param namespaceId    Type of the keyword (used to distinguish different types of keywords as for example categories)
     * @param publicationId   ID of the publication to retrieve keywords from
     * @param targetItemIds   ID of the item(s) to retrieve related keywords for
     * @param itemTypeMask          Type of the targeted items
     * @return Returns a list of all keywords that are related to the the targeted items
     */
    public List<Keyword> findTaxonomyKeywordsByContent(final int namespaceId, int publicationId, int[] targetItemIds, int itemTypeMask) throws StorageException{
        return this.findTaxonomyKeywordsByContent(namespaceId, publicationId, -1, targetItemIds, itemTypeMask);
    }


    /**
     * Retrieves keywords that are related to the targeted item(s)
     *
     * @param namespaceId    Type of the keyword (used to distinguish different types of keywords as for example categories)
     * @param publicationId   ID of the publication to retrieve keywords from
     * @param targetItemIds   ID of the item(s) to retrieve related keywords for
     * @param itemTypeMask          Type of the targeted items
     * @return Returns a list of all keywords that are related to the the targeted items
     */
    public List<Keyword> findTaxonomyKeywordsByContent(final int namespaceId,
                                                       final int publicationId,
                                                       final int taxonomyId,
                                                       final int[] targetItemIds,
                                                       final int itemTypeMask) throws StorageException {
        List<TaxonomyItem> taxonomyItems = taxonomyDAO.findTaxonomyKeywordsByContent(publicationId, taxonomyId, targetItemIds, itemTypeMask);
        List<Keyword> foundKeywords = new ArrayList<Keyword>();
        for(TaxonomyItem taxonomyItem : taxonomyItems) {
            // Only items that are storage Keywords are mapped. Any other TaxonomyItem the DAO
            // returns is dropped.
            if(taxonomyItem instanceof com.telmerex.storage.Keyword) {
                Keyword retrievedKeyword = MapperFactory.mapKeyword(taxonomyItem);
                foundKeywords.add(retrievedKeyword);
            }
        }
        return foundKeywords;
    }

    /**
     * Create the specified Taxonomy in storage
     * If this Taxonomy is already stored in the database, it will first be removed and then created again
     *
     * @param publicationId The id of the publication the taxonomy has to be part of
     * @param taxonomyId The item id of the taxonomy that should be created
     * @param streamReader Deserialized taxonomy xml document, parsed as a stream reader
     * @throws StorageException
     */
    public void store(final int publicationId, final int taxonomyId, TaxonomyStreamReader streamReader) throws StorageException {
        // An existing taxonomy is removed first, so its keywords, relations and metadata never sit
        // beside the new ones. If create then fails, the old taxonomy has already been removed
        // within the same DAOs.
        if(taxonomyExists(publicationId, taxonomyId)){
            LOG.debug("Taxonomy is already stored, removing and recreating");
            remove(publicationId, taxonomyId);
        }

        create(publicationId, taxonomyId, streamReader);
    }

    /**
     * Checks if the requested taxonomy exists by using the findTaxonomies query
     *
     * @param publicationId The id of the publication the taxonomy has to be part of
     * @param taxonomyId The item id of the taxonomy that should be checked
     * @return true if the taxonomy can be found
     * @throws StorageException
     */
    private boolean taxonomyExists(int publicationId, int taxonomyId) throws StorageException {
        List<TCMURI> foundTaxonomies = findTaxonomies(publicationId);

        // This scans every taxonomy in the publication and compares only item ids.
        for(TCMURI taxonomyUri : foundTaxonomies){
            if(taxonomyUri.getItemId() == taxonomyId){
                return true;
            }
        }

        return false;
    }

    /**
     * Create the specified Taxonomy in storage
     *
     * @param publicationId The id of the publication the taxonomy has to be part of
     * @param taxonomyId The item id of the taxonomy that should be created
     * @param streamReader Deserialized taxonomy xml document, parsed as a stream reader
     * @throws StorageException
     */
    private void create(int publicationId, int taxonomyId, TaxonomyStreamReader streamReader) throws StorageException {
        LOG.debug("Starting loading taxonomy from transaction log");
        // All keywords are read from the stream into memory before any are stored, so memory use
        // grows with the size of the taxonomy.
        List<TaxonomyItem> taxonomyItems = new ArrayList<>();
        int storeCount = 0;
        for(TaxonomyItem taxonomyItem : streamReader.keywordIterator()){
            taxonomyItems.add(taxonomyItem);
        }
        LOG.debug("Finished loading taxonomy from transaction log");
        Map<String,List<KeywordRelation>> taxonomyRelatedKeywords = streamReader.keywordRelations();
        LOG.debug("Loading keyword relations from transaction log");

        LOG.info("Starting storing: {} keywords to storage", taxonomyItems.size());
        for (TaxonomyItem taxonomyItem : taxonomyItems) {
            // The lookup key must be formatted exactly like the keys the stream reader puts in
            // keywordRelations. It is built from the incoming item before the store call, because
            // the returned item is the one that carries the internal id.
            String keywordUri = new TCMURI(taxonomyItem.getPublicationId(), taxonomyItem.getId(), taxonomyItem.getItemType(), 0).toString();
            taxonomyItem = taxonomyDAO.store(taxonomyItem);
            storeCount++;
            // storeCount is shared by the keyword, metadata and count phases and is never reset
            // between them. With 1500 keywords, a flush happens at 1000, the remaining 500 carry
            // over, and the metadata phase flushes after only 500 more stores.
            if(storeCount >= FLUSH_INTERVAL){
                taxonomyDAO.flushCaches();
                storeCount = 0;
            }

            // A null result from store skips the keyword's relations. Keywords that have no entry
            // in the relation map store no relations.
            if(taxonomyItem != null && taxonomyRelatedKeywords.containsKey(keywordUri)){
                // The caches are flushed before the relations pointing at this keyword's internal
                // id are stored. This flush does not reset storeCount.
                taxonomyDAO.flushCaches();
                List<KeywordRelation> keywordRelations = taxonomyRelatedKeywords.get(keywordUri);
                for (KeywordRelation keywordRelation : keywordRelations) {
                    // Each relation is attached to the internal id assigned when the keyword was
                    // stored, so relations can only be stored after their keyword.
                    keywordRelation.getKeywordRelationPK().setNodeId(taxonomyItem.getInternalId());
                    taxonomyDAO.store(keywordRelation);
                }
            }
        }
        LOG.info("Finished storing keywords into storage");

        // Dropping these references lets the keyword and relation lists be collected before all
        // keyword metadata is loaded into memory.
        taxonomyRelatedKeywords = null;
        taxonomyItems = null;

        LOG.debug("Started loading keyword metadata from transactionlog");
        List<ItemMeta> itemMetas = new ArrayList<>();
        for (ItemMeta itemMeta: streamReader.keywordMetaIterator()) {
            itemMetas.add(itemMeta);
        }
        LOG.debug("Finished loading keyword metadata from transactionlog");

        LOG.debug("Starting storing keyword metadata for: {} keywords", itemMetas.size());
        for (ItemMeta itemMeta: itemMetas) {
            itemDAO.store(itemMeta);
            storeCount++;
            if(storeCount >= FLUSH_INTERVAL){
                // Only the taxonomy DAO's caches are flushed here, even though this loop stores
                // through itemDAO.
                taxonomyDAO.flushCaches();
                storeCount = 0;
            }
        }
        LOG.info("Finished storing keyword metadata");

        if(countEnabled) {
            LOG.info("Updating keyword counts for taxonomy: {}",taxonomyId );
            // Counts are recalculated only after every keyword and all metadata have been stored,
            // and only when countEnabled is set.
            Map<Integer, Long> keywordCounts = taxonomyDAO.getRecalculatedKeywordCounts(publicationId, taxonomyId);
            for(Map.Entry<Integer, Long> count : keywordCounts.entrySet()){
                TaxonomyItem ti = taxonomyDAO.findTaxonomyItem(count.getKey());
                ti.setTotalRelatedItems(count.getValue().intValue());
                taxonomyDAO.store(ti);
                storeCount++;
                if(storeCount >= FLUSH_INTERVAL){
                    taxonomyDAO.flushCaches();
                    storeCount = 0;
                    LOG.debug("Flushing count storage");
                }
            }
        } else {
            LOG.debug("Keyword count disabled for taxonomies");
        }
    }

    /**
     * Removes a taxonomy and its metadata from the database
     *
     * @param publicationId The id of the publication the taxonomy has to be part of
     * @param taxonomyId The item id of the taxonomy that should be removed
     * @throws StorageException
     */
    public void remove(int publicationId, int taxonomyId) throws StorageException {
        // Metadata ids are gathered through the taxonomy, so this runs before the taxonomy itself
        // is removed.
        List<KeywordMeta> keywordMetas = taxonomyDAO.getKeywordMetadata(publicationId, taxonomyId);
        for (KeywordMeta keywordMeta: keywordMetas) {
            itemDAO.remove(keywordMeta.getPublicationId(), keywordMeta.getItemId(), ItemTypeSelector.KEYWORD);
        }

        taxonomyDAO.remove(publicationId, taxonomyId);
    }

    /**
     * Retrieves all metadata for a provided taxonomy ID and returns it as a Map of keyword uris to custom metadata
     *
     * @param publicationId ID of the publication that holds the taxonomy
     * @param taxonomyItemId ID of the taxonomy to get keyword metadata for
     * @return Returns all keyword metadata for a provided taxonomy ID and returns it as a Map of keyword uris to custom metadata
     * @throws StorageException
     */
    private Map<String, CustomMeta> getTaxonomyKeywordMeta(int publicationId, int taxonomyItemId) throws StorageException {
        Map<String, CustomMeta> metaValues = new HashMap<String, CustomMeta>();
        List<KeywordMeta> keywordMetas = taxonomyDAO.getKeywordMetadata(publicationId, taxonomyItemId);
        for (KeywordMeta keywordMeta: keywordMetas) {
            // The URI is built from the metadata's own publication, item id and item type, and its
            // string form is the map key.
            TCMURI keywordURI = new TCMURI(keywordMeta.getPublicationId(), keywordMeta.getItemId(), keywordMeta.getItemType(), keywordMeta.getItemType());
            metaValues.put(keywordURI.toString(), MapperFactory.mapCustomMeta(keywordMeta.getCustomMetaValues()));
        }

        return metaValues;
    }

    public List<KeywordMeta> getTaxonomyKeywordMetadata(int publicationId, int taxonomyId) throws StorageException{
        return taxonomyDAO.getKeywordMetadata(publicationId, taxonomyId);
    }


    /**
     * Keywords are ordered by the width right minus left, smaller first. For example, left 2 and
     * right 9 gives 7, left 3 and right 4 gives 1, so the second keyword sorts first. A null
     * keywordA sorts first.
     */
    private static class KeywordsBackwards implements Comparator<Keyword> {

        @Override
        public int compare(Keyword keywordA, Keyword keywordB) {
            if (keywordA == null) return -1;
            if (keywordB == null) return 1;
            return (keywordA.getKeywordRight() - keywordA.getKeywordLeft() -
                    (keywordB.getKeywordRight() - keywordB.getKeywordLeft()));
        }
    }
}
