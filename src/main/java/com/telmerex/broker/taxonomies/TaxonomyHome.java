package com.telmerex.broker.taxonomies;

import com.telmerex.broker.StorageException;
import com.telmerex.meta.CustomMeta;
import com.telmerex.taxonomies.Keyword;

import java.util.List;
import java.util.Map;

/**
 * Data access operations on taxonomies and their keywords. Every method is scoped by a publication
 * id, and all but findTaxonomies also by a taxonomy id. Back store failures are reported as a
 * StorageException rather than as an empty result.
 */
@Deprecated
public interface TaxonomyHome {
    /**
     * Reads all the stored taxonomy names for a specific publication id
     *
     * @param publicationId The ID of the publication
     * @return A list with all existing taxonomy names
     * @throws com.telmerex.broker.StorageException if the lookup fails
     */
    public List<String> findTaxonomies(int publicationId) throws StorageException;

    /**
     *
     * Finds the keyword tied to the specified taxonomy
     * @param publicationId The ID of your publication to fetch the keyword for.
     * @param taxonomyId The taxonomy the keyword is part of
     * @param keywordId The ID of the specific keyword to retrieve
     * @return A list with keywords found under the specified taxonomy
     * @throws com.telmerex.broker.StorageException if the lookup fails
     */
    public List<Keyword> findTaxonomyKeyword(int publicationId, int taxonomyId, int keywordId) throws StorageException;

    /**
     * Finds all Keywords in a specific taxonomy.
     *
     * @param publicationId the publicationId of taxonomy keywords to find
     * @param taxonomyId id of the taxonomy whose keywords to find
     * @return a List with the keywords found
     * @throws com.telmerex.broker.StorageException if the lookup fails
     */
    public List<Keyword> findTaxonomy(int publicationId, int taxonomyId) throws StorageException;

    /**
     * Finds the Keywords with a specified keywordId.
     *
     * @param publicationId the publicationId of taxonomy keywords to find
     * @param taxonomyId id of the taxonomy whose keywords to find
     * @param id the Keyword id
     * @param type the Keyword Type
     * @param keywordsByRange the Hierarchy of Keywords that Contains the first element whose details need to be fetched
     * @param path the path of the Keyword with the provided id
     * @return Keywords according to the parameters specified
     * @throws com.telmerex.broker.StorageException if the lookup fails
     */
    public List<Keyword> findTaxonomy(int publicationId, int taxonomyId, int id, int type, Keyword[] keywordsByRange, String path) throws StorageException;

    /**
     * Finds the keywords by content id, type and publication id.
     *
     * @param publicationId the publication id of the keywords to find
     * @return List the result of the keyword Find
     * @throws com.telmerex.broker.StorageException if the lookup fails
     */
    public List<Keyword> findTaxonomyKeywordsByContent(int publicationId, int taxonomyId, int[] idsAsLong, int typeAsLong) throws StorageException;

    /**
     * Find keywords related with versioned object
     *
     * @param publicationId the publication id of the keywords to find
     * @param typeAndIdsAsLong the content items to find the keywords for
     * @param taxonomyId id of the taxonomy whose keywords to find
     * @return the keywords found
     * @throws com.telmerex.broker.StorageException if the lookup fails
     */
    public List<Keyword> findTaxonomyKeywordsByContent(int publicationId, int[] typeAndIdsAsLong, int taxonomyId) throws StorageException;

    /**
     * Saves a newly created taxonomy with its keywords to the Broker
     *
     * @param publicationId The ID for your publication
     * @param taxonomyId id of the taxonomy
     * @param allKeywords the keywords of the taxonomy
     * @throws com.telmerex.broker.StorageException if the creation fails
     */
    public void create(int publicationId, int taxonomyId, Keyword[] allKeywords) throws StorageException;

    /**
     * Updates an existing taxonomy. Does not create a new one if non-existing.
     * You need to provide an array of all the keywords, not only the updated ones. The existing keywords will be checked
     * and modified or added as needed, leaving the rest untouched.
     *
     * @param publicationId The publication ID of the taxonomy
     * @param taxonomyId id of the taxonomy
     * @param allUpdatedKeywords all keywords of the taxonomy
     * @throws com.telmerex.broker.StorageException if the update fails
     */
    public void update(int publicationId, int taxonomyId, Keyword[] allUpdatedKeywords) throws StorageException;


    /**
     * Saves/Updates a taxonomy with its keywords to the Broker
     *
     * @param publicationId The ID for your publication
     * @param taxonomyId id of the taxonomy
     * @param allKeywords the keywords of the taxonomy
     * @throws com.telmerex.broker.StorageException if storing fails
     */
    public void store(int publicationId, int taxonomyId, Keyword[] allKeywords) throws StorageException;

    /**
     * Deletes an existing taxonomy. If no taxonomy matches, nothing will be done.
     *
     * @param publicationId The publication ID of the taxonomy
     * @param taxonomyId id of the taxonomy to delete
     * @throws com.telmerex.broker.StorageException if the removal fails
     */
    public void remove(int publicationId, int taxonomyId) throws StorageException;

    /**
     * Returns counts as Integer values keyed by String for the given keywords within one taxonomy
     * of one publication. Throws StorageException if the lookup fails.
     */
    public Map<String, Integer> getKeywordCount(int publicationId, int taxonomyId, Keyword[] keywords) throws StorageException;

    /**
     * Returns the keyword relations of one taxonomy as a map from a String key to a list of
     * Strings. Declared without the public modifier, like the next method. Interface members are
     * public anyway, so implementations must still declare it public.
     */
    Map<String, List<String>> getTaxonomyKeywordRelations(int publicationId, int taxonomyId) throws StorageException;

    /**
     * Returns the custom metadata of one taxonomy as a map from a String key to a CustomMeta
     * value. Throws StorageException if the lookup fails.
     */
    Map<String, CustomMeta> getTaxonomyKeywordMeta(int publicationId, int taxonomyId) throws StorageException;
}
