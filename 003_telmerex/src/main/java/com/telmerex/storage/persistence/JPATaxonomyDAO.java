/*
 * Stores, deletes and queries taxonomy items (taxonomy roots and their keywords), keyword
 * relations and keyword metadata by building JPQL and running it through the base DAO's
 * executeQueryUpdate, executeQueryListResult and executeQuerySingleResult helpers. Almost every
 * query is bound to the namespace id from getNamespaceId plus a publication id; findTaxonomyItem,
 * which selects by internal id alone, is the exception. Items carry left and right bounds, and an
 * item counts as lying under a keyword when its interval falls inside that keyword's interval
 * within the same taxonomy. The count queries use this to roll related content items up from a
 * keyword's whole subtree. findTaxonomy calls getKeywordCount when keywords are selected, and
 * otherwise copies the stored totals.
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
 * JPA implementation of the TaxonomyDAO, provides the ability to store, update find and delete Telmerex Taxonomies and
 * TaxonomyItems.
 */
@Component("JPATaxonomyDAO")
@Scope("prototype")
public class JPATaxonomyDAO extends JPABaseDAO implements TaxonomyDAO {

    private static final Logger LOG = LoggerFactory.getLogger(JPATaxonomyDAO.class);

    /**
     * Constructor.
     * 
     * @param storageId
     *            the storageId of this storage.
     * @param entityManagerFactory
     *            the related entityManagerFactory.
     * @param storageName
     *            the name of this storage.
     */
    public JPATaxonomyDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, entityManagerFactory, storageName);
    }
    
    /**
     * Constructor.
     * 
     * @param storageId
     *            the storageId of this storage.
     * @param entityManagerFactory
     *            the related entityManagerFactory.
     * @param entityManager
     *            instance of EntityManager for given storage
     * @param storageName
     *            the name of this storage.
     */
    public JPATaxonomyDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, 
            String storageName) {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }
    
    /**
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#store(com.telmerex.storage.TaxonomyItem)
     */
    @Override
    public TaxonomyItem store(TaxonomyItem taxonomyItem) throws StorageException {
        // Returns whatever the base create returns for the item, so callers should use the
        // returned instance.
        return super.create(taxonomyItem);
    }

    /**
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#store(com.telmerex.storage.KeywordRelation)
     */
    @Override
    public KeywordRelation store(KeywordRelation keywordRelation) throws StorageException {
        // Same delegation as the TaxonomyItem overload, for a relation between a keyword node and
        // an item.
        return super.create(keywordRelation);
    }

    /**
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#remove(int, int)
     */
    @Override
    public void remove(int publicationId, int taxonomyId) throws StorageException {
        // Remove the keyword relations
        this.removeKeywordRelations(publicationId, taxonomyId);

        // Relations have to be deleted first. Their delete finds node ids through a subquery on
        // this taxonomy's TaxonomyItem rows, and once those rows are gone it would match nothing
        // and the relations would stay behind.
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", this.getNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("taxonomyId", taxonomyId);

        // Deletes every item of the taxonomy in the current namespace, the root and all its
        // keywords alike.
        executeQueryUpdate(
                "delete from TaxonomyItem ti where ti.namespaceId = :namespaceId and ti.publicationId= :publicationId and ti.taxonomyId= :taxonomyId",
                queryParams);
    }

    /**
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#flushCaches()
     */
    @Override
    public void flushCaches() throws StorageException {
        // Only delegates to the base flush; this class holds no cache of its own.
        super.flush();
    }

    /**
     * Delete all keyword relations of all keywords in a certain taxonomy of a certain publication.
     * 
     * @param publicationId
     *            the publicationId to delete keyword relations for.
     * @param taxonomyId
     *            the taxonomyId to delete related keywords from.
     * @throws StorageException
     *             if the delete query fails.
     */
    private void removeKeywordRelations(int publicationId, int taxonomyId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", this.getNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("taxonomyId", taxonomyId);

        // Relations are matched by their nodeId against the internalId of the taxonomy's items, so
        // the relation rows need no publication or taxonomy columns for this filter.
        executeQueryUpdate(
                "delete from KeywordRelation kr where kr.keywordRelationPK.nodeId in (select it.internalId from TaxonomyItem it where it.namespaceId = :namespaceId and it.publicationId= :publicationId and it.taxonomyId= :taxonomyId)",
                queryParams);
    }

    /*
     * Query methods.
     * ------------------------------------------------------------------------
     */

    /**
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#findTaxonomies(int)
     */
    @Override
    public List<TCMURI> findTaxonomies(int publicationId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", this.getNamespaceId());
        queryParams.put("publicationId", publicationId);

        // Only items of type 512 are returned, the type getKeywordCount gives to the item whose id
        // equals the taxonomy id. distinct collapses rows that produce the same publication, id
        // and type triple, and the fourth TCMURI argument is fixed at 0.
        return executeQueryListResult(
                "select distinct new com.telmerex.util.TCMURI(ti.publicationId, ti.id, ti.itemType, 0) from TaxonomyItem ti where ti.namespaceId = :namespaceId and ti.publicationId = :publicationId and ti.itemType=512",
                queryParams);
    }

    /**
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#findTaxonomyItem(int)
     */
    @Override
    public TaxonomyItem findTaxonomyItem(int internalId) throws StorageException {
        Map<String, Object> queryParameters = new HashMap<String, Object>();
        queryParameters.put("internalId", internalId);

        // This lookup is not filtered by namespace or publication, because the internal id alone
        // picks the row.
        return (TaxonomyItem) executeQuerySingleResult(
                "select ti from TaxonomyItem ti where ti.internalId= :internalId", queryParameters);
    }

    /**
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#findTaxonomy(int, int)
     */
    @Override
    public List<TaxonomyItem> findTaxonomy(int publicationId, int taxonomyId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", this.getNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("taxonomyId", taxonomyId);

        // Returns every item of the taxonomy, root included, with no ORDER BY, so the order is
        // whatever the database gives.
        return executeQueryListResult(
                "from TaxonomyItem ti where ti.namespaceId = :namespaceId and ti.publicationId = :publicationId and ti.taxonomyId = :taxonomyId",
                queryParams);
    }

    /**
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#findTaxonomyKeyword(int, int, int)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<TaxonomyItem> findTaxonomyKeyword(int publicationId, int keywordId, int itemType)
            throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", this.getNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("id", keywordId);
        queryParams.put("itemType", itemType);

        // Matches on the public item id together with the item type, not on the internal id, so
        // the result is a list rather than a single entity.
        return executeQueryListResult(
                "from TaxonomyItem ti where ti.namespaceId = :namespaceId and ti.publicationId = :publicationId and ti.id = :id and ti.itemType = :itemType",
                queryParams);
    }

    /**
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#findTaxonomiesByType(int, int)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<TaxonomyItem> findTaxonomiesByType(int publicationId, int itemType) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", this.getNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("itemType", itemType);

        // Spans every taxonomy of the publication, because no taxonomy id is bound.
        return executeQueryListResult(
                "from TaxonomyItem ti where ti.namespaceId = :namespaceId and ti.publicationId = :publicationId and ti.itemType = :itemType",
                queryParams);
    }

    /**
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#removeTaxonomiesByType(int, int)
     */
    @Override
    public void removeTaxonomiesByType(int publicationId, int itemType) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", this.getNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("itemType", itemType);

        // Deletes matching items across all taxonomies of the publication, and unlike remove it
        // deletes no keyword relations first.
        executeQueryUpdate(
                "delete from TaxonomyItem ti where ti.namespaceId = :namespaceId and ti.publicationId= :publicationId and ti.itemType = :itemType",
                queryParams);
    }

    /**
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#findTaxonomy(int, int, int, int, Keyword[], String)
     */
    @Override
    public List<TaxonomyItem> findTaxonomy(int publicationId, int taxonomyId, int contextKeywordId, int contextItemType,
            Keyword[] selectedKeywords, String taxonomyFilter) throws StorageException {

        LOG.debug("Retrieving Taxonomy with namespaceId/publicationId/taxonomyId: " + this.getNamespaceId() + " / "
                + publicationId + " / " + taxonomyId);

        // TF is the single context item picked by contextKeywordId and contextItemType. TF1 ranges
        // over every item in the same taxonomy, and the TF1 rows are what is returned.
        StringBuilder queryBuilder = new StringBuilder();
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryBuilder.append("select distinct TF1");

        boolean hasSelectedKeywords;
        // Only a non-null, non-empty array switches to recounting. null and an empty array both
        // fall back to the stored totals.
        if (selectedKeywords != null && selectedKeywords.length > 0) {
            hasSelectedKeywords = true;

        } else {
            hasSelectedKeywords = false;
        }

        queryBuilder.append(" from TaxonomyItem as TF, TaxonomyItem as TF1");
        queryBuilder.append(" where TF.namespaceId = TF1.namespaceId and TF.publicationId=TF1.publicationId and TF.taxonomyId=TF1.taxonomyId");
        queryBuilder.append(" and TF.namespaceId = :namespaceId");
        queryBuilder.append(" and TF.publicationId = :publicationId");
        queryBuilder.append(" and TF.taxonomyId = :taxonomyId");
        queryBuilder.append(" and TF.id = :contextKeywordId");
        queryBuilder.append(" and TF.itemType = :contextItemType");

        // The filter is appended as raw JPQL after the fixed conditions, so it must be a complete
        // condition that may refer to the aliases TF and TF1. A null or empty filter adds nothing.
        if (StringUtils.isNotEmpty(taxonomyFilter)) {
            queryBuilder.append(" and ").append(taxonomyFilter);
        }

        // sort by taxonomy left value
        queryBuilder.append(" order by TF1.left");

        LOG.debug("Taxonomy Query: " + queryBuilder.toString());

        // Parameters are bound after the text is built, and each named placeholder in the fixed
        // conditions above gets exactly one value here.
        queryParams.put("namespaceId", this.getNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("taxonomyId", taxonomyId);
        queryParams.put("contextKeywordId", contextKeywordId);
        queryParams.put("contextItemType", contextItemType);

        List<TaxonomyItem> taxonomyItems;
        if (hasSelectedKeywords) { // when we have a list of selected keywords we re-calculate the related items count
            taxonomyItems = executeQueryListResult(queryBuilder.toString(), queryParams);
            // and then overwrite the stored value with that
            if (taxonomyItems != null) {
                // The map is keyed by TCMURI strings with version 0, built in getKeywordCount. The
                // key rebuilt below from each item must produce the same string for the lookup to
                // hit.
                Map<String, Integer> keywordCountMap = getKeywordCount(publicationId, taxonomyId, selectedKeywords);
                // overwrite some of these values
                for (TaxonomyItem keyword : taxonomyItems) {
                    String keywordURI = new TCMURI(keyword.getPublicationId(), keyword.getId(), keyword.getItemType(),
                            0).toString();
                    Integer relatedItemsCount = keywordCountMap.get(keywordURI);
                    // An item missing from the map, because no content related to the selection
                    // lies in its subtree, keeps its current relatedItems value instead of being
                    // set to 0.
                    if (relatedItemsCount != null) {
                        keyword.setRelatedItems(relatedItemsCount);
                    }
                }
            }
            return taxonomyItems;
        } else { // Without selected keywords we simply return the stored value
            taxonomyItems = executeQueryListResult(queryBuilder.toString(), queryParams);

            if (taxonomyItems != null) {
                for (TaxonomyItem taxonomyItem : taxonomyItems) {
                    // relatedItems is overwritten on each returned entity with the persisted
                    // totalRelatedItems, so any earlier recount is replaced.
                    taxonomyItem.setRelatedItems(taxonomyItem.getTotalRelatedItems());
                }
            }
            return taxonomyItems;
        }
    }

    /**
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#findTaxonomyKeywordsByContent(int, int, int[], int)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<TaxonomyItem> findTaxonomyKeywordsByContent(int publicationId, int taxonomyId, int[] contentIds,
            int itemType) throws StorageException {
        // Builds a literal comma-separated id list, for example {3, 7, 9} becomes "3, 7, 9". An
        // empty array leaves it empty.
        StringBuilder contentSelection = new StringBuilder();
        for (int contentId : contentIds) {
            if (contentSelection.length() > 0) {
                contentSelection.append(", ");
            }
            contentSelection.append(contentId);
        }

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", this.getNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("itemType", itemType);

        StringBuilder queryBuilder = new StringBuilder();
        // Joins keywords to their related-keyword rows and to the metadata of the related content.
        // The bound itemType filters the content item (im), not the keyword.
        queryBuilder.append("select distinct(ti)");
        queryBuilder.append(" from TaxonomyItem ti, RelatedKeyword rk, ItemMeta im");
        queryBuilder.append(" where im.itemId=rk.itemId and rk.keywordId=ti.id");
        queryBuilder.append(" and rk.namespaceId = ti.namespaceId");
        queryBuilder.append(" and rk.namespaceId = :namespaceId");
        queryBuilder.append(" and rk.publicationId = ti.publicationId");
        queryBuilder.append(" and rk.publicationId = :publicationId");
        queryBuilder.append(" and im.itemType = :itemType");

        // -1 means all taxonomies of the publication. The taxonomyId parameter is added only
        // together with the clause that names it.
        if (taxonomyId != -1) {
            queryBuilder.append(" and rk.taxonomyId = :taxonomyId");
            queryBuilder.append(" and ti.taxonomyId=rk.taxonomyId");
            queryParams.put("taxonomyId", taxonomyId);
        }

        // With no content ids the IN clause is left out entirely, so keywords related to any
        // content item of the given type are returned.
        if (contentSelection.length() > 0) {
            queryBuilder.append(" and rk.itemId in (").append(contentSelection.toString()).append(") ");
        }

        return executeQueryListResult(queryBuilder.toString(), queryParams);

    }

    /**
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#getKeywordMetadata(int, int)
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<KeywordMeta> getKeywordMetadata(int publicationId, int taxonomyId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", this.getNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("taxonomyId", taxonomyId);

        // left join fetch loads each metadata entry's customMetaValues in the same query. Metadata
        // is tied to an item by itemId = tf.id within the same namespace and publication.
        return executeQueryListResult(
                "select km from TaxonomyItem as tf, KeywordMeta km left join fetch km.customMetaValues where km.itemId=tf.id and km.namespaceId = tf.namespaceId and km.publicationId=tf.publicationId and tf.namespaceId = :namespaceId and tf.publicationId= :publicationId and tf.taxonomyId= :taxonomyId",
                queryParams);
    }

    /**
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#getRecalculatedKeywordCount(int, int)
     */
    @Override
    public Integer getRecalculatedKeywordCount(int publicationId, int keywordId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", this.getNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("keywordId", keywordId);

        // Counts distinct content items related to the keyword TF or to any item whose left and
        // right lie within TF's. For example, if keyword A spans 2 to 7 and its child B spans 3 to
        // 4, item X is tagged with A and B, and item Y with B, the count is 2.
        Long countResult = (Long) executeQuerySingleResult(
                "select count(distinct rk.itemId) from TaxonomyItem TF, TaxonomyItem TF1, RelatedKeyword rk where "
                        + "TF.namespaceId = TF1.namespaceId and TF.publicationId=TF1.publicationId and TF.taxonomyId=TF1.taxonomyId and "
                        + "TF.namespaceId = :namespaceId and TF.publicationId = :publicationId and TF.id = :keywordId and "
                        + "TF1.taxonomyId=rk.taxonomyId and TF1.id=rk.keywordId and rk.namespaceId = TF1.namespaceId and rk.publicationId=TF1.publicationId and "
                        + "(TF1.left>=TF.left AND TF1.right<=TF.right) group by TF.namespaceId, TF.publicationId, TF.id", queryParams);
        // The count comes back as a Long and is narrowed to int. A null result, meaning no related
        // content in the subtree, is reported as 0.
        if (countResult != null) {
            return countResult.intValue();
        } else {
            LOG.trace("Could not find related keyword count for, assuming 0: " + keywordId);
            return 0;
        }
    }

    /**
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#getRecalculatedKeywordCounts(int, int)
     */
    @Override
    public Map<Integer, Long> getRecalculatedKeywordCounts(int publicationId, int taxonomyId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", this.getNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("taxonomyId", taxonomyId);

        // Does the same subtree roll-up as getRecalculatedKeywordCount, but for every item of one
        // taxonomy in a single query. Each row is the item's internalId and its distinct content
        // count.
        List<Object[]> foundCounts = executeQueryListResult(
                "select TF.internalId, count(distinct rk.itemId) AS CNT from TaxonomyItem TF, TaxonomyItem TF1, RelatedKeyword rk where "
                        + "rk.keywordId=TF1.id and rk.namespaceId = TF1.namespaceId and rk.publicationId=TF1.publicationId and rk.taxonomyId=TF1.taxonomyId and "
                        + "TF1.taxonomyId=TF.taxonomyId and TF1.namespaceId = TF.namespaceId and TF1.publicationId=TF.publicationId and "
                        + "(TF1.left>=TF.left AND TF1.right<=TF.right) and TF.namespaceId = :namespaceId and TF.publicationId= :publicationId and TF.taxonomyId= :taxonomyId "
                        + "group by TF.internalId, TF.id, TF.publicationId", queryParams);
        // The inner join on RelatedKeyword yields no row for an item with no related content in
        // its subtree, so such items are absent from the map rather than mapped to 0.
        Map<Integer, Long> keywordCounts = new HashMap<Integer, Long>();
        for (Object[] count : foundCounts) {
            keywordCounts.put((Integer) count[0], (Long) count[1]);
        }
        return keywordCounts;
    }

    /**
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#getKeywordCount(int, int)
     */
    @Override
    public Integer getKeywordCount(int publicationId, int keywordId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", this.getNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("keywordId", keywordId);

        // Reads the persisted totalRelatedItems column instead of recounting, so the result is
        // only as current as the stored value.
        Integer countResult = (Integer) executeQuerySingleResult(
                "select TF.totalRelatedItems from TaxonomyItem TF where TF.namespaceId = :namespaceId and TF.publicationId=:publicationId and TF.id=:keywordId", queryParams);

        // A null result is reported as 0, as in the recalculated variant.
        if (countResult != null) {
            return countResult;
        } else {
            LOG.trace("Could not find related keyword count for, assuming 0: " + keywordId);
            return 0;
        }
    }

    /**
     * 
     * @see com.telmerex.storage.dao.TaxonomyDAO#getKeywordCount(int, int, Keyword[])
     */
    @Override
    public Map<String, Integer> getKeywordCount(int publicationId, int taxonomyId, Keyword[] selectedKeywords)
            throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", this.getNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("taxonomyId", taxonomyId);

        StringBuilder queryBuilder = new StringBuilder();
        // Selects publication id, keyword id and the distinct count of related content items in
        // that keyword's subtree, one row per keyword of the taxonomy.
        queryBuilder.append("select TF.publicationId, TF.id, count(distinct rk.itemId)");
        queryBuilder.append(" from TaxonomyItem TF, TaxonomyItem TF1, RelatedKeyword rk");
        queryBuilder.append(" where TF.namespaceId = TF1.namespaceId and TF.publicationId=TF1.publicationId and TF.taxonomyId=TF1.taxonomyId");
        queryBuilder.append(" and TF.namespaceId = :namespaceId and TF.publicationId = :publicationId and TF.taxonomyId = :taxonomyId");
        queryBuilder.append(" and TF1.taxonomyId=rk.taxonomyId and TF1.id=rk.keywordId and rk.namespaceId = TF1.namespaceId and rk.publicationId=TF1.publicationId");
        queryBuilder.append(" and (TF1.left>=TF.left AND TF1.right<=TF.right)");

        // restrict the count to items related to the selected keywords, if any are provided
        if (selectedKeywords != null && selectedKeywords.length > 0) {
            // Keeps only content items that are also related to some keyword inside the subtree of
            // a selected keyword. The subquery repeats the interval test on the aliases TFSUB and
            // TF1SUB.
            queryBuilder.append("AND rk.itemId IN (select itemId ");
            queryBuilder.append("FROM RelatedKeyword ITCSUB WHERE ITCSUB.keywordId IN (");
            queryBuilder.append("SELECT TF1SUB.id FROM TaxonomyItem TFSUB, TaxonomyItem TF1SUB where ");
            queryBuilder.append("TFSUB.namespaceId = TF1SUB.namespaceId AND TFSUB.taxonomyId = TF1SUB.taxonomyId AND TFSUB.publicationId = TF1SUB.publicationId ");
            queryBuilder.append("and TFSUB.id IN (");
            for (int i = 0; i < selectedKeywords.length; i++) {
                TCMURI parsedKeywordURI;
                try {
                    // Only the item id of each parsed URI is used. Selected ids 12 and 15 produce
                    // "TFSUB.id IN (:keyword0,:keyword1)" bound to 12 and 15.
                    parsedKeywordURI = new TCMURI(selectedKeywords[i].getKeywordURI());
                    if (i > 0) {
                        queryBuilder.append(",");
                    }
                    // named parameters are prefixed with "keyword" followed by the index
                    queryBuilder.append(":keyword").append(i);
                    queryParams.put("keyword" + i, parsedKeywordURI.getItemId());
                } catch (ParseException e) {
                    // A URI that fails to parse is logged, and no placeholder or parameter is
                    // added for it.
                    LOG.error("Unable to parse the passed selected keywordURI: " + selectedKeywords[i].getKeywordURI(),
                            e);
                }
            }
            // Closes the id list, adds the subtree test for the sub-join, then closes the
            // keywordId IN and itemId IN subqueries that were opened above.
            queryBuilder.append(") AND (TF1SUB.left>=TFSUB.left AND TF1SUB.right<=TFSUB.right)))");
        }

        // Grouping by publication and id gives one count per keyword, and the restriction added
        // above applies inside each group.
        queryBuilder.append(" group by TF.publicationId, TF.id");

        List<Object[]> resultList = executeQueryListResult(queryBuilder.toString(), queryParams);

        Map<String, Integer> keywordCounts = new HashMap<String, Integer>();
        for (Object[] resultSet : resultList) {
            // Column 1 is TF.id. Column 0 is ignored because it always equals the bound
            // publicationId.
            int itemId = (Integer) resultSet[1];
            // the taxonomy root is stored as a taxonomy item as well
            int itemType = itemId == taxonomyId ? 512 : 1024;
            // count(distinct) is returned as a Long and is narrowed to int for the map value.
            int count = ((Long) resultSet[2]).intValue();
            // Keys use the same TCMURI string format, with version 0, that findTaxonomy rebuilds
            // when it looks up each item.
            keywordCounts.put(new TCMURI(publicationId, itemId, itemType, 0).toString(), count);
        }

        return keywordCounts;

    }

}
