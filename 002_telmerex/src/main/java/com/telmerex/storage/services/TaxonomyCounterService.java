/*
 * Recomputes the related-item counts stored on taxonomy keywords after an item's keywords change,
 * and only when TaxonomyService.countEnabled is set. Keywords from both the old and the new item
 * metadata are processed with one shared fixedKeywords list, so each keyword is recalculated at
 * most once per call. Each keyword's fresh count is written to every matching taxonomy item, and
 * the work then walks up through parent keywords recursively.
 */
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
    private static Logger LOG = LoggerFactory.getLogger(TaxonomyCounterService.class);

    /**
     * Either metadata may be null, as for a newly created or deleted item, and then counts as
     * having no keywords. Both lists are used so that removed and added keywords are both
     * recounted. For example, old {K1, K2} and new {K2, K3} recounts K1, K2 and K3 once each, and
     * K2 is skipped on the second pass.
     */
    public static void updateKeywordsReferenceCount(ItemMeta initialItemMeta, ItemMeta updatedItemMeta,
            String transactionId) throws StorageException {
        if (TaxonomyService.countEnabled) {
            LOG.debug("Taxonomy counting service enabled, calculating related item count");
            List < RelatedKeyword > initialKeywords = safeGetRelatedKeywords(initialItemMeta);
            List < RelatedKeyword > updatedKeywords = safeGetRelatedKeywords(updatedItemMeta);
            List < TCMURI > fixedKeywords = new ArrayList < TCMURI > ();
            updateKeywordsReferenceCount(initialKeywords, fixedKeywords, transactionId);
            updateKeywordsReferenceCount(updatedKeywords, fixedKeywords, transactionId);
        }
    }

    private static void updateKeywordsReferenceCount(List < RelatedKeyword > toBeFixedKeywords, List < TCMURI > fixedKeywords, String transactionId) throws StorageException {
        for (RelatedKeyword relatedKeyword: toBeFixedKeywords) {
            TCMURI rkKey = getTCMKey(relatedKeyword);
            if (! fixedKeywords.contains(rkKey)) {
                // Each keyword gets a DAO for its own publication.
                TaxonomyDAO taxonomyDAO = (TaxonomyDAO) StorageManagerFactory.getDAOForTransaction(rkKey.getPublicationId(), StorageTypeMapping.TAXONOMY, transactionId);
                updateKeywordReferenceCount(taxonomyDAO, rkKey, fixedKeywords);
            }
        }
    }

    /**
     * The key is added to fixedKeywords before any recursion, so a parent already counted, or a
     * loop in parent links, is not visited again. The count from getRecalculatedKeywordCount is
     * written to every item returned by findTaxonomyKeyword. Parents are parsed from their stored
     * string and handled with the same DAO, and parse failures are logged at debug level and
     * skipped.
     */
    private static void updateKeywordReferenceCount(TaxonomyDAO taxonomyDAO, TCMURI rkKey, List < TCMURI > fixedKeywords) throws StorageException {
        int publicationId = rkKey.getPublicationId();
        int keywordId = rkKey.getItemId();
        int itemType = rkKey.getItemType();
        fixedKeywords.add(rkKey);
        List < TaxonomyItem > taxKeywords = taxonomyDAO.findTaxonomyKeyword(publicationId, keywordId, itemType);
        int count = taxonomyDAO.getRecalculatedKeywordCount(publicationId, keywordId);
        for (TaxonomyItem keyword: taxKeywords) {
            keyword.setTotalRelatedItems(count);
            taxonomyDAO.store(keyword);
            String parent = keyword.getParent();
            if (!StringUtils.isEmpty(parent)) {
                try {
                    TCMURI parentTCM = new TCMURI(parent);
                    if (! fixedKeywords.contains(parentTCM)) {
                        updateKeywordReferenceCount(taxonomyDAO, parentTCM, fixedKeywords);
                    }
                } catch (ParseException pe) {
                    LOG.debug("Got exception while trying to parse parent tcmuri: " + parent, pe);
                }
            }
        }
    }

    private static List < RelatedKeyword > safeGetRelatedKeywords(ItemMeta itemMeta) {
        if (itemMeta == null) {
            return new ArrayList < RelatedKeyword > ();
        }
        if (itemMeta.getRelatedKeywords() == null) {
            return new ArrayList < RelatedKeyword > ();
        }
        return itemMeta.getRelatedKeywords();
    }

    private static TCMURI getTCMKey(RelatedKeyword keyword) {
        return getTCMKey(keyword.getPublicationId(), keyword.getKeywordId(), keyword.getTaxFacetType());
    }

    /**
     * Keys for old and new keywords are built the same way, so the fixedKeywords contains checks
     * can match the same keyword coming from either list.
     */
    private static TCMURI getTCMKey(int publicationId, int keywordId, int taxFacetType) {
        return new TCMURI(publicationId, keywordId, taxFacetType, 0);
    }
}
