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
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service responsible for storing and retrieving taxonomy related information
 *
 */
public class TaxonomyService {

	private static final Logger LOG = LoggerFactory.getLogger(TaxonomyService.class);
	
	/**
	 * The interval used to flush caches during deployment of taxonomy information
	 */
	private static final int FLUSH_INTERVAL = 1000;
	
	/**
	 * DAO for taxonomy information
	 */
	private TaxonomyDAO taxonomyDAO;
	
	/**
	 * DAO for item information, used when taxonomy keywords require meta data.
	 */
	private ItemDAO itemDAO;
	
	/**
	 * Configuration setting used to control keyword counting 
	 */
	private static String COUNT_CONFIG_SETTING = "CountEnabled";
	
	/**
	 * Default setting for enabling keyword count
	 */
	private static boolean DEFAULT_COUNT_SETTING = true; 
	
	/**
	 * Determines if the counting service needs to be used
	 */
	public static boolean countEnabled = DEFAULT_COUNT_SETTING;
	
	static {
		// Read once when the class loads. If the Taxonomies section is absent, counting stays
		// enabled. countEnabled is public and mutable, so a later assignment affects every create
		// that follows.
		Configuration storageConfiguration = StorageManagerFactory.getConfiguration();
		Configuration taxonomyConfiguration = ConfigurationHelper.getConfiguration(storageConfiguration, "/Configuration/Global/Taxonomies");
		if(taxonomyConfiguration != null) {
			countEnabled = taxonomyConfiguration.getBooleanValue(COUNT_CONFIG_SETTING, DEFAULT_COUNT_SETTING);
			LOG.info("Keyword count set to: {} for taxonomies", countEnabled);
		}
		else {
			countEnabled = DEFAULT_COUNT_SETTING;
		}
	}
	
	/**
	 * Creates a new taxonomy service which will use the given transactionId
	 * @param transactionId Id of the transaction that will be used to read data from the database
	 * @param publicationId Id of the publication to which the service instance will be bound.
	 * @throws StorageException thrown if creating new keyword DAO fails
	 */
	public TaxonomyService(String transactionId, int publicationId) throws StorageException {
		// Both DAOs are bound to the same transaction id.
		this.taxonomyDAO = (TaxonomyDAO)StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.TAXONOMY, transactionId);
		this.itemDAO = (ItemDAO)StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.ITEM_META, transactionId);
	}

	/**
	 * Creates a new taxonomy service
	 * @param publicationId Id of the publication to which the service instance will be bound
	 * @throws StorageException thrown if creating the taxonomy DAO fails.
	 */
	public TaxonomyService(int publicationId) throws StorageException {
		this.taxonomyDAO = (TaxonomyDAO)StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.TAXONOMY);
		this.itemDAO = (ItemDAO)StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.ITEM_META);
	}
	
	/**
	 * Return a list of taxonomy uri of all available taxonomies
	 * @return return a list of taxonomy uri of all available taxonomies
	 * @throws StorageException thrown if loading data from the storage fails
	 */
	public List<TCMURI> findTaxonomies(int publicationId) throws StorageException {
		return taxonomyDAO.findTaxonomies(publicationId);
	}
	
	/**
	 * Returns keywords with a specific keyword id, including keyword meta when available
	 * @param keywordId Id of the keyword to return
	 * @return a list of keywords with the given keywordid.
	 * @throws StorageException thrown if loading data from the storage fails
	 */
	public List<Keyword> findTaxonomyKeyword(int publicationId, int keywordId, int itemType) throws StorageException {
		List<TaxonomyItem> taxonomyItems = taxonomyDAO.findTaxonomyKeyword(publicationId, keywordId, itemType);
		// Metadata is looked up once by keywordId and attached to every returned keyword. When
		// none exists, the keywords are returned without metadata.
		ItemMeta itemMeta = itemDAO.findByPrimaryKey(publicationId, keywordId);
		
		LOG.debug("Found " + taxonomyItems.size() + " keywords for keywordId: " + keywordId);
		
		List<Keyword> foundKeywords = new ArrayList<Keyword>(taxonomyItems.size());
		for(TaxonomyItem taxonomyItem : taxonomyItems) {
			Keyword taxonomyKeyword = MapperFactory.mapKeyword(taxonomyItem);			
			if(itemMeta != null) {
				LOG.debug("Keyword " + keywordId + " has keyword metadata");
				taxonomyKeyword.setKeywordMeta(MapperFactory.mapCustomMeta(itemMeta.getCustomMetaValues()));
			}
			foundKeywords.add(taxonomyKeyword);
		}
		
		return foundKeywords;
	}
	
	/**
	 * Returns a list of keywords contained by the specific taxonomy item
	 * @param taxonomyId Item id of the taxonomy from which the items have to be returned
	 * @return List of keywords that belond to the given taxonomy
	 * @throws StorageException thrown if loading data from the storage layer fails
	 */
	public List<Keyword> findTaxonomy(int publicationId, int taxonomyId) throws StorageException {
		// Uses the taxonomy itself as the context keyword with item type 512, and passes no
		// selected keywords and no filter.
		return findTaxonomy(publicationId, taxonomyId, taxonomyId, 512, null, null);
	}
	
	/**
	 * Returns a list of keywords contained by the specific taxonomy item
	 * @param taxonomyId Item id of the taxonomy from which the items have to be returned
	 * @return List of keywords that belond to the given taxonomy
	 * @throws StorageException thrown if loading data from the storage layer fails
	 */
	public List<Keyword> findTaxonomy(int publicationId, int taxonomyId, int contextKeywordId, int contextItemType, Keyword[] selectedKeywords, String taxonomyFilter) throws StorageException {
		
		LOG.debug("Retrieving keyword metas");
		// Metadata for the whole taxonomy is loaded once into a map, so each keyword is matched by
		// URI string rather than by a query per keyword.
		Map<String, CustomMeta> keywordMeta = getTaxonomyKeywordMeta(publicationId, taxonomyId);
		
		LOG.debug("Retrieving taxonomy items");
		List<TaxonomyItem> taxonomyItems = taxonomyDAO.findTaxonomy(publicationId, taxonomyId, contextKeywordId, contextItemType, selectedKeywords, taxonomyFilter);
		List<Keyword> foundKeywords = new ArrayList<Keyword>(taxonomyItems.size());
		
		LOG.debug("Processing found keywords (" + taxonomyItems.size() + ")");
		
		for(TaxonomyItem taxonomyItem : taxonomyItems) {
			Keyword taxonomyKeyword = MapperFactory.mapKeyword(taxonomyItem);
			
			// A keyword whose URI string is not a key in the map is returned without metadata.
			if(keywordMeta.containsKey(taxonomyKeyword.getKeywordURI())) {
				taxonomyKeyword.setKeywordMeta(keywordMeta.get(taxonomyKeyword.getKeywordURI()));
			}
			foundKeywords.add(taxonomyKeyword);
		}
		
		return foundKeywords;
	}
	
	/**
	 * Retrieve taxonomy keywords related to contentIds
	 * @param contentIds Component or page ids for which we want to load the related keywords
	 * @return List of keywords related to contentIds, includes duplicates
	 * @throws StorageException Thrown if loading data from the storage fails
	 */
	public List<Keyword> findTaxonomyKeywordsByContent(int publicationId, int[] contentIds, int itemType) throws StorageException {
		// Passes -1 as taxonomyId instead of a specific taxonomy.
		return findTaxonomyKeywordsByContent(publicationId, -1, contentIds, itemType);
	}
	
	/**
	 * Retrieve taxonomy keywords from a specific taxonomy related to contentIds
	 * @param taxonomyId Item id of the taxonomy from which to return keywords
	 * @param contentIds Component or page ids for which we want to load the related keywords
	 * @return List of keywords related to contentIds, includes duplicates
	 * @throws StorageException Thrown if loading data from the storage fails
	 */
	public List<Keyword> findTaxonomyKeywordsByContent(int publicationId, int taxonomyId, int[] contentIds, int itemType) throws StorageException {
		List<TaxonomyItem> taxonomyItems = taxonomyDAO.findTaxonomyKeywordsByContent(publicationId, taxonomyId, contentIds, itemType);
		List<Keyword> foundKeywords = new ArrayList<Keyword>();
		
		for(TaxonomyItem taxonomyItem : taxonomyItems) {
			// Items that are not storage Keyword instances are skipped; duplicates are kept.
			if(taxonomyItem instanceof com.telmerex.storage.Keyword) {
				Keyword taxonomyKeyword = MapperFactory.mapKeyword(taxonomyItem);				
				foundKeywords.add(taxonomyKeyword);
			}
		}
		
		return foundKeywords;
	}
	
	/**
	 * Store a taxonomy in the storage layer, replacing it if it already exists.
	 * @param publicationId Id of the publication to which the taxonomy belongs
	 * @param taxonomyId Id of the taxonomy that shall be deployed
	 * @param streamReader Reader providing the taxonomy data
	 * @throws StorageException thrown if saving one of the objects to the storage layer fails.
	 */
	public void store(int publicationId, int taxonomyId, TaxonomyStreamReader streamReader)  throws StorageException {
		// Was already stored
		if(taxonomyExists(publicationId, taxonomyId)) {
			LOG.debug("Taxonomy is already stored, removing and recreating");
			// An existing taxonomy, including its keyword metadata, is removed in full before the
			// new data is created.
			remove(publicationId, taxonomyId);
		}
		create(publicationId, taxonomyId, streamReader);
	}
	
	/**
	 * Check if a taxonomy related to taxonomyId already exists in the storage layer
	 * @param publicationId Id of the publication in which to look for the taxonomy
	 * @param taxonomyId Id of the taxonomy that must exist
	 * @return True if a taxonomy already exists for taxonomyId in publicationId
	 * @throws StorageException Thrown if fetching data fails
	 */
	private boolean taxonomyExists(int publicationId, int taxonomyId) throws StorageException {
		List<TCMURI> foundTaxonomies = findTaxonomies(publicationId);
		boolean found = false;
		for(TCMURI taxonomyUri : foundTaxonomies) {
			// Only the item id is compared, because the list already comes from the same
			// publication.
			if(taxonomyUri.getItemId() == taxonomyId) {
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	/**
	 * Create a new taxonomy for a specific publication and with a specific uri.
	 * @param publicationId Id of the publication for which to create the taxonomy
	 * @param taxonomyId Id of the taxonomy that has to be created
	 * @param streamReader Containing taxonomy data
	 * @throws StorageException Thrown if one of the keywords fail to be added to the storage layer
	 */
	private void create(int publicationId, int taxonomyId, TaxonomyStreamReader streamReader) throws StorageException {
		LOG.debug("Starting loading taxonomy from transaction log");
		List<TaxonomyItem> taxonomyItems = new ArrayList<TaxonomyItem>();
		// The whole keyword stream is read into memory before any store begins.
		for(TaxonomyItem taxonomyItem : streamReader.keywordIterator()) {
			taxonomyItems.add(taxonomyItem);
		}
		LOG.debug("Finished loading taxonomy from transaction log");
		
		Map<String, List<KeywordRelation>> taxonomyRelatedKeywords = streamReader.keywordRelations();
		LOG.debug("Loading keyword relations from transaction log");
		
		int storeCount = 0;
		LOG.info("Starting storing: {} keywords to storage", taxonomyItems.size());
		for(TaxonomyItem taxonomyItem : taxonomyItems) {
			// The URI is built from the incoming item before store replaces the reference. It uses
			// version 0 because the relation map from the reader is keyed by that string form.
			String keywordUri = new TCMURI(taxonomyItem.getPublicationId(), taxonomyItem.getId(), taxonomyItem.getItemType(), 0).toString();
			taxonomyItem = taxonomyDAO.store(taxonomyItem);
			
			// storeCount counts stores across all three phases and is never reset between them.
			// With 2500 keywords, caches flush after the 1000th and 2000th keyword. The remaining
			// 500 carry over, so the first flush in the metadata phase comes after only 500 more
			// stores.
			if(++storeCount >= FLUSH_INTERVAL) {
				taxonomyDAO.flushCaches();
				storeCount = 0;
			}
			
			// Store all additional related items
			if(taxonomyItem != null && taxonomyRelatedKeywords.containsKey(keywordUri)) {
				// Caches are flushed before every keyword that has relations, whatever the
				// interval counter says.
				taxonomyDAO.flushCaches();
				List<KeywordRelation> keywordRelations = taxonomyRelatedKeywords.get(keywordUri);
				for(KeywordRelation keywordRelation : keywordRelations) {
					// Relations take their node id from the stored item's internal id, so they can
					// only be written after the keyword itself is stored. A null result from store
					// skips that keyword's relations.
					keywordRelation.getKeywordRelationPK().setNodeId(taxonomyItem.getInternalId());
					taxonomyDAO.store(keywordRelation);
				}
			}
		}
		LOG.info("Finished storing keywords into storage");
		// Dropping these references stops this method from keeping the keyword lists reachable
		// while the metadata is read into memory.
		taxonomyRelatedKeywords = null;
		taxonomyItems = null;
		
		LOG.debug("Started loading keyword metadata from transactionlog");
		List<ItemMeta> itemMetas = new ArrayList<ItemMeta>();
		for(ItemMeta itemMeta : streamReader.keywordMetaIterator()) {
			itemMetas.add(itemMeta);
		}
		LOG.debug("Finished loading keyword metadata from transactionlog");
		
		LOG.debug("Starting storing keyword metadata for: {} keywords", itemMetas.size());
		for(ItemMeta itemMeta : itemMetas) {
			itemDAO.store(itemMeta);
			if(++storeCount >= FLUSH_INTERVAL) {
				taxonomyDAO.flushCaches();
				storeCount = 0;
			}
		}
		LOG.info("Finished storing keyword metadata");
		
		// Counts are recalculated only after all keywords and metadata of this taxonomy are
		// stored. Each count is written back onto its stored taxonomy item.
		if(countEnabled) {
			LOG.info("Updating keyword counts for taxonomy: {}", taxonomyId);
			Map<Integer, Long> keywordCounts = taxonomyDAO.getRecalculatedKeywordCounts(publicationId, taxonomyId);
			for(Map.Entry<Integer, Long> count : keywordCounts.entrySet()) {
				TaxonomyItem ti = taxonomyDAO.findTaxonomyItem(count.getKey());
				// The long count is narrowed to int here.
				ti.setTotalRelatedItems(count.getValue().intValue());
				taxonomyDAO.store(ti);
				
				if(++storeCount >= FLUSH_INTERVAL) {
					taxonomyDAO.flushCaches();
					storeCount = 0;
					LOG.debug("Flushing count storage");
				}
			}
		}
		else {
			LOG.debug("Keyword count disabled for taxonomies");
		}
}
	
	/**
	 * Remove a taxonomy and all of its keywords related to a specific publication, together with the keyword meta data
	 * @param publicationId Id of the publication bound to the taxonomy item
	 * @param taxonomyId Itemid of the taxonomy that must be removed.
	 * @throws StorageException Thrown if removing one of the keyword items or the taxonomy fails
	 */
	public void remove(int publicationId, int taxonomyId) throws StorageException {
		// Remove all item meta data related to keywords in the taxonomy
		List<KeywordMeta> keywordMetas = taxonomyDAO.getKeywordMetadata(publicationId, taxonomyId);
		for(KeywordMeta keywordMeta : keywordMetas) {
			// Metadata rows are looked up through the taxonomy, so they are removed before the
			// taxonomy itself.
			itemDAO.remove(keywordMeta.getPublicationId(), keywordMeta.getItemId());
		}
		taxonomyDAO.remove(publicationId, taxonomyId);
	}
	
	/**
	 * Gets keyword meta values for a specific taxonomy, the key to the map is the URI of the keyword
	 * @param publicationId Id of the publication from which to fetch keyword meta
	 * @param taxonomyId Id of the taxonomy from which to fetch keyword meta
	 * @return Map containing custommetavalues 
	 * @throws StorageException in case of loading errors.
	 */
	private Map<String, CustomMeta> getTaxonomyKeywordMeta(int publicationId, int taxonomyId) throws StorageException {
		Map<String, CustomMeta> metaValues = new HashMap<String, CustomMeta>();
		
		List<KeywordMeta> keywordMetas = taxonomyDAO.getKeywordMetadata(publicationId, taxonomyId);
		for(KeywordMeta keywordMeta : keywordMetas) {
			// Keys use version 0, so only keywords whose getKeywordURI yields the same string will
			// find their metadata.
			TCMURI keywordURI = new TCMURI(keywordMeta.getPublicationId(), keywordMeta.getItemId(), keywordMeta.getItemType(), 0);
			metaValues.put(keywordURI.toString(), MapperFactory.mapCustomMeta(keywordMeta.getCustomMetaValues()));
		}
		
		return metaValues;
	}
	
	/**
	 * Orders keywords by the width of their left/right range, null keywords first
	 */
	@SuppressWarnings("unused")
	private static class KeywordsBackwards implements Comparator<Keyword> {

		@Override
		public int compare(Keyword first, Keyword second) {
			if(first == null) {
				return -1;
			}
			else if(second == null) {
				return 1;
			}
			else {
				// Width is right minus left, sorted ascending. Left 2, right 9 (width 7) sorts
				// before left 0, right 10 (width 10). A null first argument always sorts first.
				return (first.getKeywordRight() - first.getKeywordLeft()) - (second.getKeywordRight() - second.getKeywordLeft());
			}
		}
		
	}
}
