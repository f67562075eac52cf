/*
 * Declares storage for item metadata keyed by publication id and item id, with a parallel path for
 * binary metadata. The findByPrimaryKey overloads add an optional ItemTypeSelector and a flag for
 * large byte data, and pages can also be found by URL. Both store methods and every remove method
 * name a read method and its key parameters in their annotations. BinaryMeta goes through
 * findBinaryByPrimaryKey instead of findByPrimaryKey.
 */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.meta.Item;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.annotations.ParameterMeta;
import com.telmerex.storage.annotations.ParameterType;
import com.telmerex.storage.annotations.ReadOperation;
import com.telmerex.storage.annotations.RemoveOperation;
import com.telmerex.storage.annotations.WriteOperation;

import java.util.List;

/**
 * DAO interface for item metadata.
 */
public interface ItemDAO extends BaseDAO
{
	@ReadOperation
	ItemMeta findByPrimaryKey(@ParameterMeta(name = "publicationId") int pubId,
							  int itemId) throws StorageException;

	@ReadOperation
	ItemMeta findByPrimaryKey(@ParameterMeta(name = "publicationId") int pubId,
							  int itemId,
							  boolean shouldIncludeLargeByteData) throws StorageException;

	/**
	 * The ItemTypeSelector limits the lookup to one item kind. For example, COMPONENT reports 16
	 * and PAGE reports 64 from getItemTypeId.
	 */
	@ReadOperation
	ItemMeta findByPrimaryKey(@ParameterMeta(name = "publicationId") int pubId,
							  int itemId,
							  ItemTypeSelector itemType) throws StorageException;

	@ReadOperation
	ItemMeta findByPrimaryKey(@ParameterMeta(name = "publicationId") int pubId,
							  int itemId,
							  ItemTypeSelector itemType,
							  boolean shouldIncludeLargeByteData) throws StorageException;

	@ReadOperation
	List<ItemMeta> findAll(@ParameterMeta(name = "publicationId") int pubId, ItemTypeSelector itemType) throws StorageException;

	/**
	 * Takes only the URL and returns a list, while the overload below also takes a publication id
	 * and returns one PageMeta.
	 */
	@ReadOperation
	List<PageMeta> findByPageURL(String pageURL) throws StorageException;

	@ReadOperation
	String getPageURL(@ParameterMeta(name = "publicationId") int publicationId, int pageId) throws StorageException;

	@ReadOperation
	PageMeta findByPageURL(@ParameterMeta(name = "publicationId") int pubId,
						   String pageURL) throws StorageException;

	/**
	 * Loads the metadata of the given item.
	 *
	 * @param itemMeta
	 * 		to populate
	 * @param shouldIncludeLargeByteData
	 * 		whether to include large byte data
	 *
	 * @throws StorageException in case of an error
	 */
	@ReadOperation
	void loadItemMetaData(ItemMeta itemMeta, boolean shouldIncludeLargeByteData) throws StorageException;

	@RemoveOperation(
		readOperation = "findByPrimaryKey",
		readParamTypes = { int.class, int.class },
		writeOperation = "store",
		writeParamTypes = { ItemMeta.class },
		neededParamNamesToRead = { "publicationId", "itemId" },
		neededParamNamesToWrite = { "#readResult" }
	)
	void remove(@ParameterMeta(name = "publicationId") int pubId,
				@ParameterMeta(name = "itemId") int itemId) throws StorageException;

	/**
	 * The selector is named itemMetaType for the annotation, and ItemTypeSelector.class is the
	 * third entry of readParamTypes to match it.
	 */
	@RemoveOperation(
		readOperation = "findByPrimaryKey",
		readParamTypes = { int.class, int.class, ItemTypeSelector.class },
		writeOperation = "store",
		writeParamTypes = { ItemMeta.class },
		neededParamNamesToRead = { "publicationId", "itemId", "itemMetaType" },
		neededParamNamesToWrite = { "#readResult" }
	)
	void remove(@ParameterMeta(name = "publicationId") int pubId,
				@ParameterMeta(name = "itemId") int itemId,
				@ParameterMeta(name = "itemMetaType") ItemTypeSelector itemType) throws StorageException;

	@WriteOperation(
		readOperation = "findByPrimaryKey",
		readParamTypes = { int.class, int.class },
		neededParamNames = { "publicationId", "itemId" }
	)
	void store(@ParameterMeta(type = ParameterType.ENTITY) ItemMeta itemMeta) throws StorageException;

	/**
	 * Java picks this store or the ItemMeta one from the argument's static type at compile time.
	 * This one names findBinaryByPrimaryKey as its read.
	 */
	@WriteOperation(
		readOperation = "findBinaryByPrimaryKey",
		readParamTypes = { int.class, int.class },
		neededParamNames = { "publicationId", "itemId" }
	)
	void store(@ParameterMeta(type = ParameterType.ENTITY) BinaryMeta binaryMeta) throws StorageException;

	@ReadOperation
	BinaryMeta findBinaryByPrimaryKey(@ParameterMeta(name = "publicationId") int pubId,
									  int itemId) throws StorageException;

	@ReadOperation
	BinaryMeta findBinaryByPrimaryKey(@ParameterMeta(name = "publicationId") int pubId,
									  int itemId,
									  boolean includeLargeByteData) throws StorageException;

	/**
	 * Mirrors the binary store above: the record found by findBinaryByPrimaryKey is passed as
	 * "#readResult". writeParamTypes lists BinaryMeta.class, matching the binary overload of
	 * store.
	 */
	@RemoveOperation(
		readOperation = "findBinaryByPrimaryKey",
		readParamTypes = { int.class, int.class },
		writeOperation = "store",
		writeParamTypes = { BinaryMeta.class },
		neededParamNamesToRead = { "publicationId", "itemId" },
		neededParamNamesToWrite = { "#readResult" }
	)
	void removeBinary(@ParameterMeta(name = "publicationId") int pubId,
					  @ParameterMeta(name = "itemId") int itemId) throws StorageException;

	/**
	 * Populates the custom metadata of the given item.
	 *
	 * @param item item to populate fields
	 */
	void setFullCustomMeta(Item item) throws StorageException;

	/**
	 * Takes the publication and item type as raw ints rather than an ItemTypeSelector. Unlike the
	 * other reads, it has no ParameterMeta on its publication id.
	 */
	@ReadOperation
	List<ItemMeta> findByPublicationIdAndItemType(int nativePublicationId, int nativeType) throws StorageException;
}
