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
 * DAO for retrieving data related to Taxonomies built on top of Keywords.
 */
public interface TaxonomyDAO extends BaseDAO
{
	/**
	 * Retrieve all taxonomies in a Publication.
	 *
	 * @param publicationId the ID of the Publication
	 * @return list of Taxonomy URIs
	 * @throws StorageException in case of a database error
	 */
	@ReadOperation
	List<TCMURI> findTaxonomies(@ParameterMeta(name = "publicationId") int publicationId) throws StorageException;

	/**
	 * Takes only an item id, with no publication id.
	 */
	@ReadOperation
	TaxonomyItem findTaxonomyItem(int itemId) throws StorageException;

	/**
	 * This form returns the whole taxonomy as a list; the six-argument overload further narrows by
	 * parent, item type and keywords.
	 */
	@ReadOperation
	List<TaxonomyItem> findTaxonomy(@ParameterMeta(name = "publicationId") int publicationId, int taxonomyId) throws StorageException;

	/**
	 * itemType here is a plain int, not an ItemTypeSelector.
	 */
	@ReadOperation
	List<TaxonomyItem> findTaxonomiesByType(@ParameterMeta(name = "publicationId") int publicationId, int itemType) throws StorageException;

	/**
	 * Removal reads every item of one type in a publication and hands the read result to store.
	 */
	@RemoveOperation(
		readOperation = "findTaxonomiesByType",
		readParamTypes = { int.class, int.class },
		writeOperation = "store",
		writeParamTypes = { TaxonomyItem.class },
		neededParamNamesToRead = { "publicationId", "itemType" },
		neededParamNamesToWrite = { "#readResult" }
	)
	void removeTaxonomiesByType(
		@ParameterMeta(name = "publicationId") int publicationId,
		@ParameterMeta(name = "itemType") int itemType
	) throws StorageException;

	/**
	 * Returns a list even for a single taxonomy and keyword pair.
	 */
	@ReadOperation
	List<TaxonomyItem> findTaxonomyKeyword(@ParameterMeta(name = "publicationId") int publicationId,
											  int taxonomyId,
											  int keywordId) throws StorageException;

	/**
	 * Retrieves taxonomy items by parent ID, item type and keywords.
	 *
	 * @param publicationId the publication ID.
	 * @param taxonomyId   the taxonomy ID.
	 * @param parentId     the parent ID.
	 * @param itemType     the item type.
	 * @param search       keywords to search for.
	 * @param keywordPaths keyword paths.
	 * @return list of taxonomy items
	 * @throws StorageException in case of a database error
	 */
	@ReadOperation
	List<TaxonomyItem> findTaxonomy(@ParameterMeta(name = "publicationId") int publicationId,
								 int taxonomyId,
								 int parentId,
								 int itemType,
								 Keyword[] search,
								 String keywordPaths) throws StorageException;

	@ReadOperation
	List<TaxonomyItem> findTaxonomyKeywordsByContent(@ParameterMeta(name = "publicationId") int publicationId,
													  int taxonomyId,
													  int[] ids,
													  int itemType) throws StorageException;

	/**
	 * Store Keyword or Taxonomy item
	 *
	 * @param taxonomyItem the Keyword or Taxonomy item.
	 * @return Saved Keyword or Taxonomy item
	 */
	@WriteOperation(
		readOperation = "findTaxonomy",
		readParamTypes = { int.class, int.class, int.class },
		neededParamNames = { "namespaceId", "publicationId", "taxonomyId" }
	)
	TaxonomyItem store(@ParameterMeta(type = ParameterType.ENTITY) TaxonomyItem taxonomyItem) throws StorageException;

	/**
	 * This write names no read operation, unlike the TaxonomyItem overload of store.
	 */
	@WriteOperation
	KeywordRelation store(KeywordRelation keywordRelation) throws StorageException;

	/**
	 * Flushes the Taxonomy Cache
	 *
	 * @throws StorageException in case of a database error
	 */
	void flushCaches() throws StorageException;

	/**
	 * The read names three keys, namespaceId first, ahead of the two parameters this method
	 * declares, and the result goes back through store.
	 */
	@RemoveOperation(
		readOperation = "findTaxonomy",
		readParamTypes = { int.class, int.class, int.class },
		writeOperation = "store",
		writeParamTypes = { TaxonomyItem.class },
		neededParamNamesToRead = { "namespaceId", "publicationId", "taxonomyId" },
		neededParamNamesToWrite = { "#readResult" }
	)
	void remove(@ParameterMeta(name = "publicationId") int publicationId, @ParameterMeta(name = "taxonomyId") int taxonomyId)
		throws StorageException;


	/**
	 * Counts the content relations of the given keywords.
	 *
	 * @param pubId    publication id to get keywords for
	 * @param taxId    taxonomy id
	 * @param keywords keywords to count content relations for
	 * @return map of keyword ids -> count of relation to content
	 * @throws StorageException in case of a database error
	 */
	@ReadOperation
	Map<String, Integer> getKeywordCount(@ParameterMeta(name = "publicationId") int pubId,
										 int taxId,
										 Keyword[] keywords) throws StorageException;

	/**
	 * Recalculates the keyword relation count.
	 *
	 * @param pubId publication id
	 * @param keyId keyword id
	 * @return count of relations to content that has keyword applied
	 * @throws StorageException in case of a database error
	 */
	@ReadOperation
	Integer getRecalculatedKeywordCount(@ParameterMeta(name = "publicationId") int pubId, int keyId) throws StorageException;

	/**
	 * Recalculates the keyword relation counts.
	 *
	 * @param pubId publication id
	 * @param keyId keyword id
	 * @return map of keyword id -> count of relations to content that has keyword applied
	 * @throws StorageException in case of a database error
	 */
	@ReadOperation
	Map<Integer, Long> getRecalculatedKeywordCounts(@ParameterMeta(name = "publicationId") int pubId, int keyId) throws StorageException;

	/**
	 * Fetches a keyword count
	 *
	 * @param pubId the Publication Id
	 * @param keyId the Keyword Id
	 * @return count of relations
	 * @throws StorageException in case of a database error
	 */
	@ReadOperation
	Integer getKeywordCount(@ParameterMeta(name = "publicationId") int pubId, int keyId) throws StorageException;

	/**
	 * Gets Keyword Metadata
	 *
	 * @param publicationId the publication ID.
	 * @param namespaceId second lookup argument.
	 * @return list of Keyword Metadata
	 * @throws StorageException in case of a database error
	 */
	@ReadOperation
	List<KeywordMeta> getKeywordMetadata(@ParameterMeta(name = "publicationId") int publicationId, int namespaceId)
		throws StorageException;

}
