/*
 * Reads and writes taxonomy data through the JPA base class: taxonomy items (a taxonomy root and
 * its keywords, stored as nested-set nodes with left and right bounds), keyword relations and
 * keyword metadata. Each method builds a JPQL string plus a named-parameter map and passes it to
 * the base helpers for single results, lists or bulk update and delete. Related-item counts come
 * either from the stored totalRelatedItems value or from recalculation, where a node's count
 * covers items linked to it or to any node whose left/right range lies inside its own. Removing a
 * taxonomy deletes its keyword relations before its items, because the relation delete finds nodes
 * through the items.
 */
package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.KeywordMeta;
import com.telmerex.storage.KeywordRelation;
import com.telmerex.storage.TaxonomyItem;
import com.telmerex.storage.dao.TaxonomyDAO;
import com.telmerex.taxonomies.Keyword;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCMURI;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring create a new DAO each time the bean named JPATaxonomyDAO is
 * requested, so instances are not shared between lookups.
 */
@Component("JPATaxonomyDAO")
@Scope("prototype")
public class JPATaxonomyDAO extends JPABaseDAO implements TaxonomyDAO {

    private static Logger log = LoggerFactory.getLogger(JPATaxonomyDAO.class);

    /**
     * Public constructor
     * @param storageId
     * @param entityManagerFactory
     * @param storageName
     */
    public JPATaxonomyDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, entityManagerFactory, storageName);
    }

    /**
     * Variant that also passes a ready EntityManager to the base class along with the factory.
     */
    public JPATaxonomyDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager,
                          String storageName) {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#store(com.telmerex.storage
     * .TaxonomyItem)
     */
    public TaxonomyItem store(TaxonomyItem taxonomyItem) throws StorageException {
        // Both store overloads insert through the base create and return its result; neither
        // checks first whether the row already exists.
        return super.create(taxonomyItem);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.telmerex.storage.dao.TaxonomyDAO#store(com.telmerex.storage.KeywordRelation
     * )
     */
    public KeywordRelation store(KeywordRelation keywordRelation) throws StorageException {
        return super.create(keywordRelation);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#remove(int, int)
     */
    public void remove(int publicationId, int taxonomyId) throws StorageException {
        // Relations must go first: their delete locates nodes through a subquery on TaxonomyItem,
        // so once the items were deleted that subquery would match nothing and the relations would
        // stay behind.
        removeKeywordRelations(publicationId, taxonomyId);
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("delete from TaxonomyItem ti");
        queryBuilder.append(" where ti.publicationId= :publicationId");
        queryBuilder.append(" and ti.taxonomyId= :taxonomyId");
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("taxonomyId", taxonomyId);
        // Bulk JPQL delete of every item in the taxonomy, root and keywords alike, in one
        // statement; as a bulk operation it bypasses the persistence context, so TaxonomyItem
        // objects already loaded are not updated by it.
        executeQueryUpdate(queryBuilder.toString(), queryParams);
    }

    public void flushCaches() throws StorageException {
        // Delegates to the base flush and adds no handling of its own.
        super.flush();
    }

    /**
     * Matches relations on the items' internalId rather than on the item id used in URIs.
     */
    private void removeKeywordRelations(int publicationId, int taxonomyId) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("delete from KeywordRelation kr");
        queryBuilder.append(" where kr.keywordRelationPK.nodeId in (select it.internalId from TaxonomyItem it");
        queryBuilder.append(" where it.publicationId= :publicationId");
        queryBuilder.append(" and it.taxonomyId= :taxonomyId)");
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("taxonomyId", taxonomyId);
        executeQueryUpdate(queryBuilder.toString(), queryParams);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#findTaxonomies(int)
     */
    public List<TCMURI> findTaxonomies(int publicationId) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        // The constructor expression builds one TCMURI per row with version 0, and distinct
        // collapses rows that give the same publication, id and type, so each taxonomy appears
        // once.
        queryBuilder.append("select distinct new com.telmerex.util.TCMURI(ti.publicationId, ti.id, ti.itemType, 0) from TaxonomyItem ti");
        // 512 is the taxonomy item type
        queryBuilder.append(" where ti.publicationId = :publicationId and ti.itemType=512");
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        return executeQueryListResult(queryBuilder.toString(), queryParams);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#findTaxonomyItem(int)
     */
    public TaxonomyItem findTaxonomyItem(int internalId) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        // Looks the item up by internalId, the row key, rather than by the item id that appears in
        // URIs.
        queryBuilder.append("select ti from TaxonomyItem ti where ti.internalId= :internalId");
        Map<String, Object> queryParameters = new HashMap<String, Object>();
        queryParameters.put("internalId", internalId);
        return (TaxonomyItem) executeQuerySingleResult(queryBuilder.toString(), queryParameters);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#findTaxonomy(int, int)
     */
    public List<TaxonomyItem> findTaxonomy(int publicationId, int taxonomyId) throws StorageException {
        // Returns every item of the taxonomy, root and keywords, with no ordering applied.
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from TaxonomyItem ti");
        queryBuilder.append(" where ti.publicationId = :publicationId");
        queryBuilder.append(" and ti.taxonomyId = :taxonomyId");
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("taxonomyId", taxonomyId);
        return executeQueryListResult(queryBuilder.toString(), queryParams);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#findTaxonomyKeyword(int, int,
     * int)
     */
    public List<TaxonomyItem> findTaxonomyKeyword(int publicationId, int keywordId, int itemType) throws StorageException {
        // There is no taxonomy condition, so rows with this id and type from several taxonomies of
        // the publication can all match, hence a list.
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from TaxonomyItem ti");
        queryBuilder.append(" where ti.publicationId = :publicationId");
        queryBuilder.append(" and ti.id = :id");
        queryBuilder.append(" and ti.itemType = :itemType");
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("id", keywordId);
        queryParams.put("itemType", itemType);
        return executeQueryListResult(queryBuilder.toString(), queryParams);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.telmerex.storage.dao.TaxonomyDAO#findTaxonomiesByType(int, int)
     */
    public List<TaxonomyItem> findTaxonomiesByType(int publicationId, int itemType) throws StorageException {
        // All items of one type across every taxonomy in the publication.
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from TaxonomyItem ti");
        queryBuilder.append(" where ti.publicationId = :publicationId");
        queryBuilder.append(" and ti.itemType = :itemType");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("itemType", itemType);
        return executeQueryListResult(queryBuilder.toString(), queryParams);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#removeTaxonomiesByType(int,
     * int)
     */
    public void removeTaxonomiesByType(int publicationId, int itemType) throws StorageException {
        // Bulk delete by type across all taxonomies of the publication; unlike remove(int, int),
        // it does not delete keyword relations first.
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("delete from TaxonomyItem ti");
        queryBuilder.append(" where ti.publicationId= :publicationId");
        queryBuilder.append(" and ti.itemType = :itemType");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("itemType", itemType);
        executeQueryUpdate(queryBuilder.toString(), queryParams);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#findTaxonomy(int, int, int,
     * int, com.telmerex.taxonomies.Keyword[], java.lang.String)
     */
    public List<TaxonomyItem> findTaxonomy(int publicationId, int taxonomyId, int contextKeywordId, int contextItemType,
                                               Keyword[] selectedKeywords, String taxonomyFilter) throws StorageException {

        log.debug("Retrieving Taxonomy with publicationId/taxonomyId: " + publicationId + " / " + taxonomyId);

        StringBuilder queryBuilder = new StringBuilder();
        Map<String, Object> queryParams = new HashMap<String, Object>();

        queryBuilder.append("select distinct tf1");
        boolean hasSelectedKeywords = false;
        if (selectedKeywords != null && selectedKeywords.length > 0) {
            hasSelectedKeywords = true;
        }

        // tf must be the context item, matched by id and type, while tf1 ranges over every item in
        // the same publication and taxonomy; the join only requires that the context item exists,
        // so with no filter every item of the taxonomy is returned, once each because of distinct.
        queryBuilder.append(" from TaxonomyItem as tf, TaxonomyItem as tf1");
        queryBuilder.append(" where tf.publicationId=tf1.publicationId and tf.taxonomyId=tf1.taxonomyId");
        queryBuilder.append(" and tf.publicationId = :publicationId");
        queryBuilder.append(" and tf.taxonomyId = :taxonomyId");
        queryBuilder.append(" and tf.id = :contextKeywordId");
        queryBuilder.append(" and tf.itemType = :contextItemType");

        // The filter is appended verbatim as an extra condition, so it must be valid JPQL written
        // against the aliases tf and tf1.
        if (StringUtils.isNotEmpty(taxonomyFilter)) {
            queryBuilder.append(" and ").append(taxonomyFilter);
        }
        // Ordering by left bound lists nodes in nested-set preorder, so a parent comes before its
        // children.
        queryBuilder.append(" order by tf1.left");

        log.debug("Taxonomy Query: " + queryBuilder.toString());

        queryParams.put("publicationId", publicationId);
        queryParams.put("taxonomyId", taxonomyId);
        queryParams.put("contextKeywordId", contextKeywordId);
        queryParams.put("contextItemType", contextItemType);

        // With selected keywords, each node's relatedItems becomes its count restricted to items
        // that are also linked to a selected keyword or a node nested in one; nodes missing from
        // the count map keep whatever relatedItems they already held.
        if (hasSelectedKeywords) {
            List<TaxonomyItem> taxonomyItems = executeQueryListResult(queryBuilder.toString(), queryParams);
            if (taxonomyItems != null) {
                Map<String, Integer> keywordCountMap = this.getKeywordCount(publicationId, taxonomyId, selectedKeywords);
                for (TaxonomyItem keyword : taxonomyItems) {
                    // The key must be built the same way getKeywordCount builds its map keys, a
                    // four-argument TCMURI with version 0, or the lookup misses.
                    String keywordURI = new TCMURI(keyword.getPublicationId(), keyword.getId(), keyword.getItemType(), 0).toString();
                    Integer relatedItemsCount = keywordCountMap.get(keywordURI);
                    if (relatedItemsCount != null) {
                        keyword.setRelatedItems(relatedItemsCount);
                    }
                }
            }
            return taxonomyItems;
        }

        // Without selected keywords, we take the value of totalRelatedItems
        List<TaxonomyItem> taxonomyItems = executeQueryListResult(queryBuilder.toString(), queryParams);
        if (taxonomyItems != null) {
            // No count query runs in this branch; each item's own stored total is used as it
            // stands.
            for (TaxonomyItem taxonomyItem : taxonomyItems) {
                taxonomyItem.setRelatedItems(taxonomyItem.getTotalRelatedItems());
            }
        }
        return taxonomyItems;
    }

    public List<TaxonomyItem> findTaxonomyKeywordsByContent(int publicationId, int taxonomyId, int[] contentIds, int itemType) throws StorageException {
        StringBuilder contentSelection = new StringBuilder();
        // The ids are joined into a comma list that is inlined into the query; for example {3, 8}
        // becomes "3, 8" and the clause rk.itemId in (3, 8). An empty array leaves the clause out,
        // so every content item of the given type matches, and a null array throws
        // NullPointerException in this loop.
        for (int contentId : contentIds) {
            if (contentSelection.length() > 0) {
                contentSelection.append(", ");
            }
            contentSelection.append(contentId);
        }
        Map<String, Object> queryParams = new HashMap<String, Object>();
        // the main parameters
        queryParams.put("publicationId", publicationId);
        queryParams.put("itemType", itemType);

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select distinct(ti)");
        // RelatedKeyword links keyword items to content items, and itemType filters on the content
        // item's type from ItemMeta, not on the keyword's type.
        queryBuilder.append(" from TaxonomyItem ti, RelatedKeyword rk, ItemMeta im");

        queryBuilder.append(" where im.itemId=rk.itemId and rk.keywordId=ti.id");
        queryBuilder.append(" and rk.publicationId=ti.publicationId");

        queryBuilder.append(" and rk.publicationId = :publicationId");
        queryBuilder.append(" and im.itemType = :itemType");

        // -1 means no taxonomy restriction, so keywords from every taxonomy of the publication are
        // returned; the taxonomyId parameter is added only together with the clause that names it.
        if (taxonomyId != -1) {
            queryBuilder.append(" and rk.taxonomyId = :taxonomyId");
            queryBuilder.append(" and ti.taxonomyId=rk.taxonomyId");

            queryParams.put("taxonomyId", taxonomyId);
        }

        if (contentSelection.length() > 0) {
            queryBuilder.append(" and rk.itemId in (").append(contentSelection.toString()).append(") ");
        }

        // get the results
        return executeQueryListResult(queryBuilder.toString(), queryParams);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.telmerex.storage.dao.TaxonomyDAO#getKeywordMetadata(int, int)
     */
    public List<KeywordMeta> getKeywordMetadata(int publicationId, int taxonomyId) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        // The left join fetch loads each metadata row's customMetaValues in the same query, and
        // the join to TaxonomyItem keeps only metadata whose item belongs to the given taxonomy.
        queryBuilder.append("select km from TaxonomyItem as tf, KeywordMeta km left join fetch km.customMetaValues");
        queryBuilder.append(" where km.itemId=tf.id and km.publicationId=tf.publicationId and ");
        queryBuilder.append(" tf.publicationId= :publicationId and tf.taxonomyId= :taxonomyId");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("taxonomyId", taxonomyId);
        return executeQueryListResult(queryBuilder.toString(), queryParams);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#getRecalculatedKeywordCount(int, int)
     */
    public Integer getRecalculatedKeywordCount(int publicationId, int keywordId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("keywordId", keywordId);

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select count(distinct rk.itemId)");
        queryBuilder.append(" from TaxonomyItem TF, TaxonomyItem TF1, RelatedKeyword rk");
        queryBuilder.append(" where TF.publicationId=TF1.publicationId and TF.taxonomyId=TF1.taxonomyId");
        queryBuilder.append(" and TF.publicationId = :publicationId and TF.id = :keywordId");
        queryBuilder.append(" and TF1.taxonomyId=rk.taxonomyId and TF1.id=rk.keywordId and rk.publicationId=TF1.publicationId");
        // TF1 is any node whose left/right range lies inclusively within TF's, so TF also matches
        // itself. Example: TF spans 2..9 with children 3..4 and 5..8; items linked to any of the
        // three are counted, and count distinct counts an item linked to several of them once.
        queryBuilder.append(" and (TF1.left>=TF.left AND TF1.right<=TF.right)");
        queryBuilder.append(" group by TF.publicationId, TF.id");

        // Grouping gives one row per matched keyword; when no related item exists, no row comes
        // back and the null result is reported as 0.
        Long countResult = (Long) executeQuerySingleResult(queryBuilder.toString(), queryParams);
        if (countResult != null) {
            return countResult.intValue();
        }

        log.trace("Could not find related keyword count for, assuming 0: " + keywordId);
        return 0;
    }

    public Map<Integer, Long> getRecalculatedKeywordCounts(int publicationId, int taxonomyId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("taxonomyId", taxonomyId);

        StringBuilder queryBuilder = new StringBuilder();
        // The same nested-set count for every node of one taxonomy, keyed by internalId; nodes
        // with no related items produce no row and are absent from the map rather than mapped to
        // 0.
        queryBuilder.append("select TF.internalId, count(distinct rk.itemId) AS CNT ");
        queryBuilder.append("from TaxonomyItem TF, TaxonomyItem TF1, RelatedKeyword rk where rk.keywordId=TF1.id ");
        queryBuilder.append("and rk.publicationId=TF1.publicationId and rk.taxonomyId=TF1.taxonomyId ");
        queryBuilder.append("and TF1.taxonomyId=TF.taxonomyId and TF1.publicationId=TF.publicationId ");
        queryBuilder.append("and (TF1.left>=TF.left AND TF1.right<=TF.right) ");
        queryBuilder.append("and TF.publicationId= :publicationId and TF.taxonomyId= :taxonomyId ");
        queryBuilder.append("group by TF.internalId, TF.id, TF.publicationId");

        List<Object[]> foundCounts = executeQueryListResult(queryBuilder.toString(), queryParams);
        Map<Integer, Long> keywordCounts = new HashMap<Integer, Long>();
        for (Object[] count : foundCounts) {
            // The JPQL count comes back as Long; the first column is read as the node's Integer
            // internalId.
            keywordCounts.put((Integer) count[0], (Long) count[1]);
        }

        return keywordCounts;
    }

    public Integer getKeywordCount(int publicationId, int keywordId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("keywordId", keywordId);

        StringBuilder queryBuilder = new StringBuilder();
        // Reads the stored totalRelatedItems instead of recalculating, so the value is only as
        // current as that column; when no row is found, 0 is returned.
        queryBuilder.append("select TF.totalRelatedItems");
        queryBuilder.append(" from TaxonomyItem TF");
        queryBuilder.append(" where TF.publicationId=:publicationId and TF.keywordId=:keywordId");

        Integer countResult = (Integer) executeQuerySingleResult(queryBuilder.toString(), queryParams);

        if (countResult != null) {
            return countResult;
        }

        log.trace("Could not find related keyword count for, assuming 0: " + keywordId);
        return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.telmerex.storage.dao.TaxonomyDAO#getKeywordCount(int, int,
     * com.telmerex.taxonomies.Keyword[])
     */
    public Map<String, Integer> getKeywordCount(int publicationId, int taxonomyId, Keyword[] selectedKeywords) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("taxonomyId", taxonomyId);

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("select tf.publicationId, tf.id, count(distinct rk.itemId)");
        queryBuilder.append(" from TaxonomyItem TF, TaxonomyItem TF1, RelatedKeyword rk");
        queryBuilder.append(" where TF.publicationId=TF1.publicationId and TF.taxonomyId=TF1.taxonomyId");
        queryBuilder.append(" and TF.publicationId = :publicationId and TF.taxonomyId = :taxonomyId");

        queryBuilder.append(" and TF1.taxonomyId=rk.taxonomyId and TF1.id=rk.keywordId and rk.publicationId=TF1.publicationId");
        queryBuilder.append(" and (TF1.left>=TF.left AND TF1.right<=TF.right)");
        // With selected keywords, the counted items are further limited to those linked to a
        // selected keyword or to any node nested within one. Each keyword becomes a numbered
        // parameter keyword0, keyword1 and so on, bound to the item id parsed from its URI.
        if (selectedKeywords != null && selectedKeywords.length > 0) {
            queryBuilder.append("AND rk.itemId IN (select itemId ");
            queryBuilder.append("FROM RelatedKeyword ITCSUB WHERE ITCSUB.keywordId IN (");
            queryBuilder.append("SELECT TF1SUB.id FROM TaxonomyItem TFSUB, TaxonomyItem TF1SUB where ");
            queryBuilder.append("TFSUB.taxonomyId = TF1SUB.taxonomyId AND TFSUB.publicationId = TF1SUB.publicationId ");
            queryBuilder.append("and TFSUB.id IN (");

            for (int i = 0; i < selectedKeywords.length; i++) {
                try {
                    TCMURI parsedKeywordURI = new TCMURI(selectedKeywords[i].getKeywordURI());
                    if (i > 0) {
                        queryBuilder.append(",");
                    }
                    queryBuilder.append(":keyword").append(i);
                    queryParams.put("keyword" + i, parsedKeywordURI.getItemId());
                } catch (ParseException e) {
                    log.error("Unable to parse the passed selected keywordURI: " + selectedKeywords[i].getKeywordURI(), e);
                }
            }
            queryBuilder.append(") AND (TF1SUB.left>=TFSUB.left AND TF1SUB.right<=TFSUB.right)))");
        }
        queryBuilder.append(" group by TF.publicationId, TF.id");

        List<Object[]> resultList = executeQueryListResult(queryBuilder.toString(), queryParams);

        Map<String, Integer> keywordCounts = new HashMap<String, Integer>();

        for (Object[] resultSet : resultList) {
            // The second column is the node's id; the type used in the URI key is inferred by
            // comparing that id with taxonomyId instead of being read from the row, so the root
            // gets the taxonomy type and every other node the keyword type.
            final int itemId = ((Integer) resultSet[1]);
            // 512 is the taxonomy item type, 1024 the keyword item type
            final int itemType;
            if (itemId == taxonomyId) {
                itemType = 512;
            } else {
                itemType = 1024;
            }
            int count = ((Long) resultSet[2]).intValue();
            // Keys are TCMURI strings with version 0, which lets findTaxonomy look counts up from
            // each item's own fields.
            keywordCounts.put(new TCMURI(publicationId, itemId, itemType, 0).toString(), count);
        }
        return keywordCounts;
    }

}
