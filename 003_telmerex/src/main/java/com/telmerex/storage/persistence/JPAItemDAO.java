/*
 * Reads, writes and deletes item metadata rows for pages, components, binaries and other item
 * types through JPA queries. Each query is scoped by namespace ID and publication ID, with the
 * namespace taken from NamespaceResolver for the item type or from the base DAO. Most lookups pass
 * their result through loadItemMetaData, which either attaches the item's related keywords or,
 * when child data is not wanted, sets empty custom meta and keyword lists. Writes run
 * delete-then-create: store bulk-deletes an item's custom meta values and related keywords and
 * flushes before creating the item. Binary metadata is stored after its multimedia component item
 * and removed before it.
 */
package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.meta.custom.CustomMetaProcessor;
import com.telmerex.broker.meta.custom.DOMToCustomMetaConvertor;
import com.telmerex.broker.meta.custom.FlatteningCustomMetaEmbeddedFieldsProcessor;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.ConfigurationItem;
import com.telmerex.meta.CustomMeta;
import com.telmerex.meta.FullItemMeta;
import com.telmerex.meta.Item;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.CustomMetaValue;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.RelatedKeyword;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.storage.namespace.NamespaceResolver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;

/**
 * JPA based Item Meta DAO for all items in a publication
 *
 */
@Component("JPAItemDAO")
@Scope(value = "prototype")
public class JPAItemDAO extends JPABaseDAO implements ItemDAO {
	private static final Logger LOG = LoggerFactory.getLogger(JPAItemDAO.class);
	/**
	 * Byte limit, counted in UTF-8, above which verifyCustomMetaSize logs a warning for a custom
	 * meta string value; the value is still stored.
	 */
	private static final int SUPPORTED_CUSTOM_STRING_VALUE = 3000;

	/**
	 * Used by setFullCustomMeta between adding type info to the DOM and converting it to
	 * CustomMeta. Each DAO holds its own instance, and the class is prototype-scoped.
	 */
	protected CustomMetaProcessor processor = new FlatteningCustomMetaEmbeddedFieldsProcessor();

	/**
	 * Constructs a new DAO with the given entity manager.
	 *
	 * @param storageId            the ID of the storage.
	 * @param entityManagerFactory the JPA entity manager factory.
	 * @param storageType          the type of the storage.
	 */
	public JPAItemDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageType) {
		super(storageId, entityManagerFactory, storageType);
	}

	/**
	 * Constructs a new DAO with the given entity manager.
	 *
	 * @param entityManagerFactory the JPA entity manager factory.
	 * @param entityManager        optional JPA entity manager, if this is passed
	 *                             entityManagerFactory will be ignored.
	 * @param storageType          the type of the storage.
	 */
	public JPAItemDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager,
			String storageType) {
		super(storageId, entityManagerFactory, entityManager, storageType);
	}

	@Override
	public List<ItemMeta> findAll(int publicationId, ItemTypeSelector itemSelector) throws StorageException {
		Map<String, Object> queryParams = new HashMap<String, Object>();
		// The selector supplies both the namespace, via its item type ID, and the entity name
		// concatenated into the query. So it decides which entity is read and which namespace
		// filters it. Each result then gets its own keyword query through loadItemMetaData.
		queryParams.put("namespaceId", NamespaceResolver.INSTANCE.getNamespaceId(itemSelector.getItemTypeId()));
		queryParams.put("publicationId", publicationId);

		List<ItemMeta> itemMetas = executeQueryListResult("from " + itemSelector.getEntityName()
				+ " im where im.namespaceId = :namespaceId and im.publicationId = :publicationId", queryParams);
		for (ItemMeta itemMeta : itemMetas) {
			loadItemMetaData(itemMeta, true);
		}

		return itemMetas;
	}

	@Override
	public PageMeta findByPageURL(int publicationId, String pageURL) throws StorageException {
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("namespaceId", NamespaceResolver.INSTANCE.getPageNamespaceId());
		queryParams.put("publicationId", publicationId);
		// Lower-casing both sides makes the database match case-insensitive, and the optional
		// exact comparison below narrows it. Example: a stored URL /About.html matches a request
		// for /about.html here. It is kept unless FIND_BY_URL_CASE_SENSITIVITY is true.
		queryParams.put("urlPath", pageURL.toLowerCase());

		PageMeta foundPageMeta = null;

		foundPageMeta = (PageMeta) executeQuerySingleResult(
				"from PageMeta pm where pm.namespaceId = :namespaceId and pm.publicationId = :publicationId and lower(pm.url) = :urlPath",
				queryParams);

		if (foundPageMeta != null) {
			Configuration storageConfiguration = StorageManagerFactory.getConfiguration();
			boolean caseSensitiveFindByURL = ConfigurationHelper.getBooleanValue(storageConfiguration,
					ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY, false);
			// With case sensitivity on, a case-only mismatch returns null as if nothing were
			// found, and keyword loading is skipped.
			if (caseSensitiveFindByURL) {
				if (!foundPageMeta.getUrl().equals(pageURL)) {
					return null;
				}
			}
			loadItemMetaData(foundPageMeta, true);
		}
		return foundPageMeta;
	}

	@Override
	public List<PageMeta> findByPageURL(String pageURL) throws StorageException {
		// This overload has no namespace or publication filter, so it can return pages from any
		// publication. The case-sensitivity setting is read once before the loop and applied per
		// row. A mismatching row is dropped before its keywords are loaded.
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("urlPath", pageURL.toLowerCase());
		Configuration storageConfiguration = StorageManagerFactory.getConfiguration();
		boolean caseSensitiveFindByURL = ConfigurationHelper.getBooleanValue(storageConfiguration,
				ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY, false);
		List<PageMeta> foundPageMetas = executeQueryListResult("from PageMeta pm where lower(pm.url) = :urlPath",
				queryParams);
		List<PageMeta> filteredPageMetas = new ArrayList<>();
		for (PageMeta pageMeta : foundPageMetas) {
			if (caseSensitiveFindByURL) {
				if (!pageMeta.getUrl().equals(pageURL)) {
					continue;
				} else {
					loadItemMetaData(pageMeta, true);
					filteredPageMetas.add(pageMeta);
				}
			} else {
				loadItemMetaData(pageMeta, true);
				filteredPageMetas.add(pageMeta);
			}
		}
		return filteredPageMetas;
	}

	@Override
	public ItemMeta findByPrimaryKey(int publicationId, int itemId) throws StorageException {
		return findByPrimaryKey(publicationId, itemId, true);
	}

	@Override
	public ItemMeta findByPrimaryKey(int publicationId, int itemId, boolean loadChildMetaData) throws StorageException {
		Map<String, Object> queryParams = new HashMap<String, Object>();
		// Unlike the selector overloads, this one takes the namespace from the base DAO's
		// getNamespaceId and queries the ItemMeta entity directly.
		queryParams.put("namespaceId", getNamespaceId());
		queryParams.put("publicationId", publicationId);
		queryParams.put("itemId", itemId);

		ItemMeta itemMeta = (ItemMeta) executeQuerySingleResult(
				"from ItemMeta im where im.namespaceId = :namespaceId and im.publicationId = :publicationId and im.itemId = :itemId",
				queryParams);

		// Called even when the query yields null; loadItemMetaData does nothing for a null item.
		loadItemMetaData(itemMeta, loadChildMetaData);
		return itemMeta;
	}

	@Override
	public void loadItemMetaData(ItemMeta itemMeta, boolean loadChildMetaData) throws StorageException {
		// With child data on, it attaches related keywords ordered by category name and then
		// keyword name, and leaves custom meta values as they are. With it off, it replaces both
		// lists with new empty lists.
		if (itemMeta != null) {
			if (loadChildMetaData) {
				List<RelatedKeyword> relatedKeywords = getRelatedKeywords(itemMeta.getPublicationId(),
						itemMeta.getItemId(), itemMeta.getItemType());
				if (relatedKeywords != null) {
					// Clears each keyword's related-item reference before the list is attached to
					// the item.
					relatedKeywords.forEach(rk -> rk.setRelatedItem(null));
				}
				itemMeta.setRelatedKeywords(relatedKeywords);
			} else {
				itemMeta.setCustomMetaValues(new ArrayList<CustomMetaValue>());
				itemMeta.setRelatedKeywords(new ArrayList<RelatedKeyword>());
			}
		}
	}

	@SuppressWarnings("unchecked")
	private List<RelatedKeyword> getRelatedKeywords(int publicationId, int itemId, int itemType)
			throws StorageException {
		Map<String, Object> queryParams = new HashMap<String, Object>(3);
		// The namespace is derived from the item's own type, so keywords are looked up in the same
		// namespace as the item.
		queryParams.put("namespaceId", NamespaceResolver.INSTANCE.getNamespaceId(itemType));
		queryParams.put("publicationId", publicationId);
		queryParams.put("itemId", itemId);

		return (List<RelatedKeyword>) executeQueryListResult(
				"from RelatedKeyword rk where rk.namespaceId = :namespaceId and rk.publicationId = :publicationId and rk.itemId = :itemId order by categoryName ASC, keywordName ASC",
				queryParams);
	}

	@Override
	public ItemMeta findByPrimaryKey(int publicationId, int itemId, ItemTypeSelector itemType) throws StorageException {
		return findByPrimaryKey(publicationId, itemId, itemType, true);
	}

	@Override
	public ItemMeta findByPrimaryKey(int publicationId, int itemId, ItemTypeSelector itemType,
			boolean loadChildMetadata) throws StorageException {
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("namespaceId", NamespaceResolver.INSTANCE.getNamespaceId(itemType.getItemTypeId()));
		queryParams.put("publicationId", publicationId);
		queryParams.put("itemId", itemId);

		ItemMeta itemMeta = (ItemMeta) executeQuerySingleResult(
				"from " + itemType.getEntityName()
						+ " im where im.namespaceId = :namespaceId and im.publicationId = :publicationId and im.itemId = :itemId",
				queryParams);

		loadItemMetaData(itemMeta, loadChildMetadata);
		return itemMeta;
	}

	@Override
	public String getPageURL(int publicationId, int pageId) throws StorageException {
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("namespaceId", NamespaceResolver.INSTANCE.getPageNamespaceId());
		queryParams.put("publicationId", publicationId);
		queryParams.put("pageId", pageId);

		// Only the url column of the page entity is selected, so the result is cast to String
		// rather than loaded as a PageMeta.
		String foundURL = (String) executeQuerySingleResult(
				"select im.url from " + ItemTypeSelector.PAGE.getEntityName()
						+ " im where im.namespaceId = :namespaceId and im.publicationId = :publicationId and im.itemId = :pageId",
				queryParams);

		return foundURL;
	}

	@Override
	public void remove(int publicationId, int itemId) throws StorageException {
		// Flushes pending work before looking the item up. If no item is found, this is logged at
		// debug level and the call returns normally.
		flush();
		removeItem(findByPrimaryKey(publicationId, itemId));

	}

	@Override
	public void remove(int publicationId, int itemId, ItemTypeSelector itemMetaType) throws StorageException {
		flush();
		removeItem(findByPrimaryKey(publicationId, itemId, itemMetaType));
	}

	private void removeItem(ItemMeta foundItemMeta) throws StorageException {
		if (foundItemMeta != null) {
			LOG.debug("Removing item from storage");
			remove(foundItemMeta);
		} else {
			LOG.debug("Could not find item to remove from storage");
		}
	}

	@Override
	public void store(ItemMeta itemMeta) throws StorageException {
		// The bulk deletes of the item's custom meta values and related keywords are flushed
		// before create. This clears rows left from an earlier store of the same item before the
		// new ones are written. The size check only logs.
		clearItemMetaChildren(itemMeta);
		flush();
		verifyCustomMetaSize(itemMeta);
		create(itemMeta);
	}

	private void verifyCustomMetaSize(ItemMeta itemMeta) throws StorageException {
		if (itemMeta.getCustomMetaValues() != null) {
			List<CustomMetaValue> customMetaValueList = itemMeta.getCustomMetaValues();
			for (CustomMetaValue customMetaValue : customMetaValueList) {
				String customStringValue = customMetaValue.getStringValue();
				// This counts encoded bytes, not characters. For example, 1,500 two-byte
				// characters make 3,000 bytes and pass, while 1,501 make 3,002 and log a warning.
				if (customStringValue != null
						&& customStringValue.getBytes(StandardCharsets.UTF_8).length > SUPPORTED_CUSTOM_STRING_VALUE) {
					LOG.warn(
							"CustomMeta string value is bigger than what the database might support; the database might throw an error, for item {} ({})",
							itemMeta.getTitle(), itemMeta.getItemId());
				}
			}
		}
	}

	@Override
	public void setFullCustomMeta(Item itemMeta) throws StorageException {
		if (itemMeta instanceof FullItemMeta) {
			FullItemMeta fullItemMeta = (FullItemMeta) itemMeta;

			Document document = fullItemMeta.getCustomMetaAsDocument();

			if (document != null) {
				// The same type map goes to both addTypeInfo and getCustomMeta. The processor runs
				// in between, and the document it returns, not the original, is converted.
				HashMap typeMap = fullItemMeta.getCustomMetaTypeMap();
				DOMToCustomMetaConvertor.addTypeInfo(document.getDocumentElement(), typeMap);
				document = processor.process(document);
				CustomMeta customMeta = DOMToCustomMetaConvertor.getCustomMeta(document, typeMap);
				fullItemMeta.setInternalCustomMeta(customMeta);
			}

		} else {
			// Items that are not FullItemMeta get no custom meta set; this is logged at debug
			// level rather than raised.
			LOG.debug("Unable to load custom metadata for item: " + itemMeta.getId());
		}
	}

	@Override
	public BinaryMeta findBinaryByPrimaryKey(int publicationId, int itemId) throws StorageException {
		return findBinaryByPrimaryKey(publicationId, itemId, true);
	}

	@Override
	public BinaryMeta findBinaryByPrimaryKey(int publicationId, int itemId, boolean loadChildMetaData)
			throws StorageException {
		Map<String, Object> queryParams = new HashMap<String, Object>(3);
		// Binaries are looked up in the component namespace, the same one used for their
		// multimedia component.
		queryParams.put("namespaceId", NamespaceResolver.INSTANCE.getComponentNamespaceId());
		queryParams.put("publicationId", publicationId);
		queryParams.put("itemId", itemId);

		BinaryMeta binaryMeta = (BinaryMeta) executeQuerySingleResult(
				"from BinaryMeta bm where bm.namespaceId = :namespaceId and bm.publicationId = :publicationId and bm.itemId = :itemId",
				queryParams);

		if (binaryMeta != null) {
			// Child data is loaded onto the binary's multimedia meta, not onto the BinaryMeta
			// itself.
			loadItemMetaData(binaryMeta.getMultimediaMeta(), loadChildMetaData);
		}
		return binaryMeta;
	}

	@Override
	public void removeBinary(int publicationId, int itemId) throws StorageException {
		flush();
		BinaryMeta foundBinaryMeta = findBinaryByPrimaryKey(publicationId, itemId);
		if (foundBinaryMeta != null) {
			// Remove the binary meta first, then its multimedia component item.
			LOG.debug("Removing binary meta from storage");
			remove(foundBinaryMeta);
			flush();
			// The component is removed by the same publication and item IDs as the binary, using
			// the COMPONENT selector. Each removal is flushed before the next step.
			remove(publicationId, itemId, ItemTypeSelector.COMPONENT);
			flush();
		} else {
			LOG.debug("Could not find binary meta to remove from storage");
		}
	}

	@Override
	public void store(BinaryMeta binaryMeta) throws StorageException {
		// Without attached multimedia meta, an existing component with the binary's IDs is reused,
		// marked multimedia and given the current time as last publish date. If none exists,
		// MapperFactory builds a default one from the binary.
		if (binaryMeta.getMultimediaMeta() == null) {
			ComponentMeta componentMeta = (ComponentMeta) findByPrimaryKey(binaryMeta.getPublicationId(),
					binaryMeta.getItemId(), ItemTypeSelector.COMPONENT);

			if (componentMeta == null) {
				componentMeta = MapperFactory.mapDefaultMultimediaComponentMeta(binaryMeta);
			} else {
				componentMeta.setMultimedia(true);
				componentMeta.setLastPublishDate(Calendar.getInstance().getTime());
			}
			binaryMeta.setMultimediaMeta(componentMeta);
		}
		// The component goes through the full delete-then-create of store(ItemMeta) and is flushed
		// before the binary lookup below.
		store(binaryMeta.getMultimediaMeta());
		flush();

		BinaryMeta foundBinaryMeta = findBinaryByPrimaryKey(binaryMeta.getPublicationId(), binaryMeta.getItemId());
		// The multimedia component meta has already been stored above
		binaryMeta.setMultimediaMeta(null);
		// Update or create is chosen by whether a binary row already exists for these IDs; the
		// found instance serves only this check.
		if (foundBinaryMeta != null) {
			LOG.debug("Updating binary meta from storage");
			super.update(binaryMeta);
		} else {
			LOG.debug("Creating new binary meta in storage");
			super.create(binaryMeta);
		}
	}

	/**
	 * Runs two bulk deletes in the item's namespace. Custom meta values are matched also by item
	 * type, while related keywords are matched by item ID alone.
	 */
	private void clearItemMetaChildren(ItemMeta componentMeta) throws StorageException {
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append(
				"delete from CustomMetaValue cmv where cmv.namespaceId = :namespaceId and cmv.publicationId = :publicationId");
		queryBuilder.append(" and cmv.itemId = :itemId and cmv.itemType= :itemType");

		int publicationId = componentMeta.getPublicationId();
		int itemType = componentMeta.getItemType();

		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("namespaceId", NamespaceResolver.INSTANCE.getNamespaceId(itemType));
		queryParams.put("publicationId", publicationId);
		queryParams.put("itemId", componentMeta.getItemId());
		queryParams.put("itemType", itemType);

		executeQueryUpdate(queryBuilder.toString(), queryParams);

		queryBuilder = new StringBuilder();
		queryBuilder.append(
				"delete from RelatedKeyword rk where rk.namespaceId = :namespaceId and rk.publicationId = :publicationId");
		queryBuilder.append(" and rk.itemId = :itemId");
		queryParams = new HashMap<String, Object>();
		queryParams.put("namespaceId", NamespaceResolver.INSTANCE.getNamespaceId(itemType));
		queryParams.put("publicationId", publicationId);
		queryParams.put("itemId", componentMeta.getItemId());

		executeQueryUpdate(queryBuilder.toString(), queryParams);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ItemMeta> findByPublicationIdAndItemType(int publicationId, int itemType) throws StorageException {
		// Rows are returned as queried, without loadItemMetaData, so their child lists are not set
		// by this method.
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("namespaceId", NamespaceResolver.INSTANCE.getNamespaceId(itemType));
		queryParams.put("publicationId", publicationId);
		queryParams.put("itemType", itemType);

		return (List<ItemMeta>) executeQueryListResult(
				"from ItemMeta im where im.namespaceId = :namespaceId and im.publicationId = :publicationId and im.itemType = :itemType",
				queryParams);
	}
}
