package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.KeywordMeta;
import com.telmerex.storage.KeywordRelation;
import com.telmerex.storage.TaxonomyItem;
import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.annotations.ReadOperation;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;
import com.telmerex.taxonomies.Keyword;
import com.telmerex.util.TCMURI;

import java.util.List;
import java.util.Map;

/**
 * A container for taxonomy operations on DA layer.
 */
public interface TaxonomyDAO extends BaseDAO {

    /**
     * @param publicationId identifier of the publication that the taxonomy belongs to
     * @return a list of all <code>TCMURI</code> objects that have <code>TaxonomyItem</code> in the DA layer.
     *          Returned list includes both keywords and non-keywords taxonomy types. If no taxonomies exist
     *          in DA layer an empty list is returned.
     * @throws StorageException internal DA operation exception
     */
    @ReadOperation
    public List<TCMURI> findTaxonomies(@ParameterMeta(name = "publicationId") int publicationId) throws StorageException;

    /**
     * Finds a single taxonomy item stored in the DA based on the taxonomy identifier.
     * @param taxonomyId taxonomy identifier parameter.
     * @return Returns {@code TaxonomyItem} identified by taxonomy identified.
     * @throws StorageException the underlying (RunTime) DA exception.
     */
    @ReadOperation
    public TaxonomyItem findTaxonomyItem(int taxonomyId) throws StorageException;

    /**
     * @param publicationId identifier of the publication the taxonomy belongs to
     * @param taxonomyId taxonomy identifier parameter
     * @return list of taxonomy items identified by the taxonomy identifier. If no taxonomy items exist
     *  in the DA layer then empty list is returned.
     * @throws StorageException internal DA operation exception
     */
    @ReadOperation
    public List<TaxonomyItem> findTaxonomy(@ParameterMeta(name = "publicationId") int publicationId, int taxonomyId)
                  throws StorageException;

    /**
     * @param publicationId identifier of the publication the taxonomy belongs to.
     * @param type type of the taxonomy item to be retrieved.
     * @return list of all stored <code>TaxonomyItem</code> entries of the specified type, if any exist
     *          in DA layer, else empty list.
     * @throws StorageException internal DA operation exception
     */
    @ReadOperation
    public List<TaxonomyItem> findTaxonomiesByType(@ParameterMeta(name = "publicationId") int publicationId, int type)
                  throws StorageException;

    /**
     * Removes all taxonomies of the specified type from the DA layer.
     * @param publicationId identifier of the publication the taxonomy belongs to.
     * @param type type of the taxonomy items to be removed from the DA layer.
     * @throws StorageException internal DA operation exception.
     */
    @RemoveOperation(readOperation="findTaxonomiesByType",
                     readParamTypes={int.class, int.class},
                     neededParamNamesToRead={"publicationId", "itemType"},
                     writeOperation="store",
                     writeParamTypes={TaxonomyItem.class},
                     neededParamNamesToWrite={"#readResult"})
      public void removeTaxonomiesByType(@ParameterMeta(name = "publicationId") int publicationId,
                                         @ParameterMeta(name="itemType") int type)
             throws StorageException;

    /**
     * @param publicationId identifier of the publication the taxonomy belongs to
     * @param taxonomyId taxonomy identifier parameter
     * @param keywordId keyword identifier parameter
     * @return List of taxonomy items identified by taxonomy and keyword identifiers.
     * @throws StorageException internal DA operation exception.
     */
    @ReadOperation
    public List<TaxonomyItem> findTaxonomyKeyword(@ParameterMeta(name = "publicationId") int publicationId, int taxonomyId, int keywordId)
                  throws StorageException;

    /**
     *
     * @param publicationId identifier of the publication the taxonomy belongs to
     * @param taxonomyId taxonomy identifier parameter
     * @param level taxonomy level identifier parameter
     * @param parentId taxonomy parent identifier parameter
     * @param taxonomyKeywords List of keywords that belong to the taxonomy
     * @param taxonomyAbstractItemUri keyword identifier parameter
     * @return list of taxonomy items identified by given parameters, if found. If none is found then
     *      empty list is returned.
     * @throws StorageException internal DA operation exception
     */
    @ReadOperation
    public List <TaxonomyItem> findTaxonomy(@ParameterMeta(name = "publicationId") int publicationId,
                                            int taxonomyId, int level, int parentId,
                                            Keyword[] taxonomyKeywords, String taxonomyAbstractItemUri)
                  throws StorageException;

    /**
     * This method is used to obtain the keywords associated with an item.
     * @param publicationId PublicationId of the item
     * @param taxonomyId TaxonomyId of the Taxonomy the keywords should come from
     * @param typedItems Item for which the keywords and their weight factor should be returned
     * @param maxNumber maximum number of keywords to return
     * @return A list of keywords (<code>TaxonomyItem</code>s) that are related via a
     * <code>KeywordRelation</code> to the given TypedItems for this taxonomy
     * @throws StorageException internal DA operation exception
     */
    @ReadOperation
    public List<TaxonomyItem> findTaxonomyKeywordsByContent(@ParameterMeta(name = "publicationId") int publicationId,
                                                            int taxonomyId, int[] typedItems, int maxNumber)
                  throws StorageException;

    /**
     * Persists any kind of taxonomy item.
     * @param taxonomyItem the taxonomy item to persist
     * @return the stored taxonomy item
     * @throws StorageException internal DA operation exception
     */
    @WriteOperation(readOperation="findTaxonomy",
                     readParamTypes={int.class, int.class},
                     neededParamNames={"publicationId", "taxonomyId"})
    public TaxonomyItem store(@ParameterMeta(type= ParameterType.ENTITY)TaxonomyItem taxonomyItem)
                  throws StorageException;

    /**
     * Updates the weight factor of the entry identified by the key content id
     * @param relation a relation between two keywords
     * @throws StorageException internal DA operation exception
     */
    @WriteOperation
    public KeywordRelation store(KeywordRelation relation)
                  throws StorageException;

    /**
     * Flushes any caches created by the DAO layer
     * @throws StorageException Persistence specific exception
     */
    public void flushCaches() throws StorageException;

    /**
     * Delete the taxonomy from storage and removes all it's content.
     * @param publicationId identifier of the publication the taxonomy belongs to
     * @param taxonomyId taxonomy identifier parameter
     * @throws StorageException internal DA operation exception
     */
    @RemoveOperation(readOperation="findTaxonomy",
                     readParamTypes={int.class, int.class},
                     neededParamNamesToRead={"publicationId", "taxonomyId"},
                     writeOperation="store",
                     writeParamTypes={TaxonomyItem.class},
                     neededParamNamesToWrite={"#readResult"})
      public void remove(@ParameterMeta(name = "publicationId") int publicationId, @ParameterMeta(name = "taxonomyId") int taxonomyId)
                  throws StorageException;

    /**
     * Counts the number of usages of a keyword for the content and component presentations.
     * @param publicationId identifier of the publication the taxonomy belongs to
     * @param taxonomyId taxonomy identifier parameter
     * @param keywords Keywords which need to be counted
     * @return map of keywords to their usage counts
     * @throws StorageException internal DA operation exception
     */
    @ReadOperation
    public Map <String, Integer> getKeywordCount(@ParameterMeta(name = "publicationId") int publicationId, int taxonomyId, Keyword[] keywords)
            throws StorageException;

    /**
     * Counts the number of usages of all keywords in the taxonomy for the content.
     * Used to recalculate keyword usage counts in Search Engine.
     * @param publicationId identifier of the publication the taxonomy belongs to
     * @param taxonomyId taxonomy identifier parameter
     * @throws StorageException internal DA operation exception
     * @return the number of recalculated keywords in the taxonomy
     */
    @ReadOperation
    public Integer getRecalculatedKeywordCount(@ParameterMeta(name = "publicationId") int publicationId, int taxonomyId)
            throws StorageException;

    /**
     * Counts for each keyword in the taxonomy, the number of usages of a keyword in the content.
     * Used to recalculate keyword usage counts in Search Engine.
     * Keyword_ids for which no items are found are not returned; they must be treated as zeroes.
     * @param publicationId identifier of the publication the taxonomy belongs to
     * @param taxonomyId taxonomy identifier parameter
     * @throws StorageException internal DA operation exception
     * @return returns map keys are keyword_ids, values are counts
     */
    @ReadOperation
    public Map<Integer, Long> getRecalculatedKeywordCounts(@ParameterMeta(name = "publicationId") int publicationId, int taxonomyId)
            throws StorageException;

    /**
     * Get the amount of keywords in a certain taxonomy
     * @param publicationId identifier of the publication the taxonomy belongs to
     * @param taxonomyId taxonomy identifier parameter               
     * @return the amount of keywords in a certain taxonomy
     * @throws StorageException internal DA operation exception
     */
    @ReadOperation
    public Integer getKeywordCount(@ParameterMeta(name = "publicationId") int publicationId, int taxonomyId)
            throws StorageException;

    /**
     * Used to get keyword metadata XML data.
     * @param publicationId identifier of the publication the item belongs to
     * @param typedItemId identifier of the item
     * @return list of keyword metadata
     * @throws StorageException internal DA operation exception
     */
    @ReadOperation
    public List<KeywordMeta> getKeywordMetadata(@ParameterMeta(name = "publicationId") int publicationId,
                                                int typedItemId)
        throws StorageException;
}
