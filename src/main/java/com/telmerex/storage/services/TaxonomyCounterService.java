package com.telmerex.storage.services;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.RelatedKeyword;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.TaxonomyItem;
import com.telmerex.storage.dao.TaxonomyDAO;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCMURI;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaxonomyCounterService {

	private static final Logger LOG = LoggerFactory.getLogger(TaxonomyCounterService.class);
	
	/**
	 * Update keyword reference counters for all keywords related to either the initial item meta or updated item meta.
	 * @param initialItemMeta The meta data of the item before update.
	 * @param updatedItemMeta The meta data of the item after it's been updated
	 * @param transactionId The transaction Id of this transaction.
	 * @throws StorageException Thrown if either counting or persisting fails.
	 */
	public static void updateKeywordsReferenceCount(ItemMeta initialItemMeta, ItemMeta updatedItemMeta, String transactionId) throws StorageException {
		// When counting is disabled, no counters change and the storage layer is not touched.
		if(TaxonomyService.countEnabled) {
			LOG.debug("Taxonomy counting service enabled, calculating related item count");
			List<RelatedKeyword> initialKeywords = safeGetRelatedKeywords(initialItemMeta);
			List<RelatedKeyword> updatedKeywords = safeGetRelatedKeywords(updatedItemMeta);
			
			// One list is shared by both passes, so a keyword related before and after the update
			// is recounted only once. Keywords only in the initial meta are recounted too, so
			// removed relations lower their counts.
			List<TCMURI> fixedKeywords = new ArrayList<TCMURI>();
			updateKeywordsReferenceCount(initialKeywords, fixedKeywords, transactionId);
			updateKeywordsReferenceCount(updatedKeywords, fixedKeywords, transactionId);
		}
	}
	
	/**
	 * Recalculate all keywords that are included in toBeFixedKeywords, will take care of recalculating all parent and grand parent keywords.
	 * @param toBeFixedKeywords List of related keywords that we have to recalculate the reference count for. Will also calculate the parents of those keywords
	 * @param fixedKeywords List of keywords which have already been counted, 
	 * @param transactionId Transaction in which we are going to recalculate the keywords.
	 * @throws StorageException If saving or loading data from storage fails.
	 */
	private static void updateKeywordsReferenceCount(List<RelatedKeyword> toBeFixedKeywords, List<TCMURI> fixedKeywords, String transactionId) throws StorageException {
		for(RelatedKeyword relatedKeyword : toBeFixedKeywords) {
			TCMURI rkKey = getTCMKey(relatedKeyword);
			if(!fixedKeywords.contains(rkKey)) {
				// The DAO is looked up per keyword because keywords may belong to different
				// publications.
				TaxonomyDAO taxonomyDAO = (TaxonomyDAO)StorageManagerFactory.getDAOForTransaction(rkKey.getPublicationId(), StorageTypeMapping.TAXONOMY, transactionId);				
				updateKeywordReferenceCount(taxonomyDAO, rkKey, fixedKeywords);				
			}
		}
	}
	
	/**
	 * Recalculate the related items count for a specific keyword and all of its parents.
	 * @param taxonomyDAO The DAO used for loading data from the storage layer
	 * @param rkKey The key of the related keyword that we are going to fix
	 * @param fixedKeywords List of keywords that we have already counted.
	 * @throws StorageException thrown if saving or loading data from the storage fails.
	 */
	private static void updateKeywordReferenceCount(TaxonomyDAO taxonomyDAO, TCMURI rkKey, List<TCMURI> fixedKeywords)  throws StorageException {
		int publicationId = rkKey.getPublicationId();
		int keywordId = rkKey.getItemId();
		int itemType = rkKey.getItemType();
		// The key is recorded before recursing into parents, so a parent chain that loops back to
		// this keyword stops instead of recursing forever.
		fixedKeywords.add(rkKey);
		
		List<TaxonomyItem> taxKeywords = taxonomyDAO.findTaxonomyKeyword(publicationId, keywordId, itemType);
		// The count is read once and written to every taxonomy item found for this key.
		int count = taxonomyDAO.getRecalculatedKeywordCount(publicationId, keywordId);
		for(TaxonomyItem keyword : taxKeywords) {
			keyword.setTotalRelatedItems(count);
			taxonomyDAO.store(keyword);
			
			String parent = keyword.getParent();
			if(!StringUtils.isEmpty(parent)) {
				try {
					TCMURI parentTCM = new TCMURI(parent );
					if(!fixedKeywords.contains(parentTCM)) {
						// Parents are recounted through the same DAO as the child, which was
						// chosen for the child's publication and transaction.
						updateKeywordReferenceCount(taxonomyDAO, parentTCM, fixedKeywords);
					}
				}
				catch(ParseException pe) {
					LOG.debug("Got exception while trying to parse parent tcmuri: " + parent, pe);
				}
			}
		}
	}
	
	/**
	 * Rerturn the list of ItemMeta relations for the given ItemMeta, never returns a null value
	 * @param itemMeta ItemMeta to extract the related keywords from
	 * @return ItemMeta relations for the given ItemMeta, never returns a null value
	 */
	private static List<RelatedKeyword> safeGetRelatedKeywords(ItemMeta itemMeta) {
		// A null meta or a null relation list counts as having no related keywords, so its pass
		// recounts nothing.
		if(itemMeta == null) {
			return new ArrayList<RelatedKeyword>();
		}
		else if(itemMeta.getRelatedKeywords() == null) {
			return new ArrayList<RelatedKeyword>();
		}
		else {
			return itemMeta.getRelatedKeywords();
		}
	}
	
	/**
	 * Convert relatedKeyword to a TCMURI
	 * @param keyword the keword for which the uri has to be generated.
	 * @return the uri for keyword
	 */
	private static TCMURI getTCMKey(com.telmerex.storage.RelatedKeyword keyword) {
		return getTCMKey(keyword.getPublicationId(), keyword.getKeywordId(), keyword.getTaxFacetType());
	}
	
	/**
	 * Creates a tcm uri using the given data and a version of 0
	 * @param publicationId Id of the publication to which the uri will belong
	 * @param keywordId Item Id of the resulting uri
	 * @param taxFacetType Item type of the resulting uri
	 * @return Newly generated uri
	 */
	private static TCMURI getTCMKey(int publicationId, int keywordId, int taxFacetType) {
		// The version is always 0, so keys built here differ only by publication, item and type.
		return new TCMURI(publicationId, keywordId, taxFacetType, 0);
	}
}
