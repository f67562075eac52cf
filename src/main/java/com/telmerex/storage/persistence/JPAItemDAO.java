package com.telmerex.storage.persistence;

import com.google.common.base.Charsets;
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
 * Extends ItemDAO to set some ItemMeta-specific actions
 */
@Component("JPAItemDAO")
@Scope(value = "prototype")
public class JPAItemDAO extends JPABaseDAO implements ItemDAO {
    private static final Logger LOG = LoggerFactory.getLogger(JPAItemDAO.class);
    /**
     * Limit in UTF-8 bytes, used only for the warning in verifyCustomMetaSize.
     */
    private final static int SUPPORTED_CUSTOM_STRING_VALUE = 3000;

    /**
     * Used by setFullCustomMeta to process the custom meta document.
     */
    protected CustomMetaProcessor processor = new FlatteningCustomMetaEmbeddedFieldsProcessor();

    /**
     * Constructor
     *
     * @param storageId
     */
    public JPAItemDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageType) {
        super(storageId, entityManagerFactory, storageType);
    }

    /**
     * Constructor with an EntityManager
     *
     * @param storageId
     * @param entityManager
     */
    public JPAItemDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageType) {
        super(storageId, entityManagerFactory, entityManager, storageType);
    }

    /**
     * Find all assets of specific item type
     *
     * @param publicationId
     * @return List<ItemMeta>
     */
    @Override
    public List<ItemMeta> findAll(int publicationId, ItemTypeSelector itemSelector) throws StorageException {
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", publicationId);
        // The selector's entity name is put into the query, so it decides which entity type is
        // read.
        List<ItemMeta> itemMetas = executeQueryListResult(
                "from " + itemSelector.getEntityName() + " im" +
                        " where im.publicationId = :publicationId", queryParams);
        // Keywords are loaded with one extra query per item.
        for (ItemMeta itemMeta : itemMetas) {
            loadItemMetaData(itemMeta, true);
        }
        return itemMetas;
    }

    /**
     * Find page by URL Path
     *
     * @param publicationId
     * @param urlPath
     * @return PageMeta
     */
    @Override
    public PageMeta findByPageURL(int publicationId, String urlPath) throws StorageException {
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", publicationId);
        // Lower-cased to match lower(pm.url); the original urlPath is kept for the exact check. A
        // null urlPath throws NullPointerException here.
        queryParams.put("urlPath", urlPath.toLowerCase());
        PageMeta foundPageMeta = executeQuerySingleResult(
                "from PageMeta pm" +
                        " where pm.publicationId = :publicationId" +
                        " and lower(pm.url) = :urlPath", queryParams);
        if (foundPageMeta != null) {
            final Configuration storageConfiguration = StorageManagerFactory.getConfiguration();
            final boolean caseSensitiveFindByURL = ConfigurationHelper.getBooleanValue(storageConfiguration, ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY, false);
            // Case-insensitive mode accepts the row. Case-sensitive mode needs an exact match, and
            // otherwise returns null even though the query found a row.
            final boolean match = (!caseSensitiveFindByURL
                    || (caseSensitiveFindByURL
                    && foundPageMeta.getUrl().equals(urlPath)));
            if (match) {
                loadItemMetaData(foundPageMeta, true);
                return foundPageMeta;
            }
        }
        return null;
    }

    /**
     * Find page by URL Path.
     * If the case sensitivity setting is false, the internal case insensitive query could return
     * multiple results if there were some pages by URL that differed only by case.
     *
     * @param urlPath
     * @return List<PageMeta>
     */
    @Override
    public List<PageMeta> findByPageURL(String urlPath) throws StorageException {
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("urlPath", urlPath.toLowerCase());
        final Configuration storageConfiguration = StorageManagerFactory.getConfiguration();
        final boolean caseSensitiveFindByURL = ConfigurationHelper.getBooleanValue(storageConfiguration, ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY, false);
        List<PageMeta> foundPageMetas = executeQueryListResult(
                "from PageMeta pm" +
                        " where lower(pm.url) = :urlPath", queryParams);

        final List<PageMeta> filteredPageMetas = new ArrayList<PageMeta>();
        for (PageMeta pageMeta : foundPageMetas) {
            // Same rule as the single-publication lookup, applied to each row.
            final boolean match = ((caseSensitiveFindByURL
                    && pageMeta.getUrl().equals(urlPath))
                    || !caseSensitiveFindByURL);

            if (match) {
                // Child metadata is loaded only for pages that are kept.
                loadItemMetaData(pageMeta, true);
                filteredPageMetas.add(pageMeta);
            }
        }
        return filteredPageMetas;
    }

    /**
     * Find by primary key. By default, will load child metadata (keywords and related metadata)
     *
     * @param publicationId
     * @param itemId
     * @return ItemMeta
     */
    @Override
    public ItemMeta findByPrimaryKey(int publicationId, int itemId) throws StorageException {
        return findByPrimaryKey(publicationId, itemId, true);
    }

    /**
     * Find by primary key. Can optionally load child metadata (keywords and related metadata)
     *
     * @param publicationId
     * @param itemId
     * @return ItemMeta
     */
    @Override
    public ItemMeta findByPrimaryKey(int publicationId, int itemId, boolean loadChildMetaData) throws StorageException {
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("itemId", itemId);
        ItemMeta itemMeta = executeQuerySingleResult(
                "from ItemMeta im" +
                        " where im.publicationId = :publicationId" +
                        " and im.itemId = :itemId", queryParams);
        // loadItemMetaData accepts null, so a missing item returns null.
        loadItemMetaData(itemMeta, loadChildMetaData);
        return itemMeta;
    }

    /**
     * Loads the related keywords of the item, or sets empty custom meta and keyword
     * collections when child metadata is not requested.
     *
     * @param itemMeta
     */
    @Override
    public void loadItemMetaData(ItemMeta itemMeta, boolean loadChildMetaData) {

        if (itemMeta != null) {
            if (loadChildMetaData) {
                // Only related keywords are loaded; custom meta values stay as the entity holds
                // them.
                List<RelatedKeyword> relatedKeywords = getRelatedKeywords(itemMeta.getPublicationId(), itemMeta.getItemId());
                if (relatedKeywords != null) {
                    for (RelatedKeyword rk : relatedKeywords) {
                        // Each keyword's related item is set to null before the list is attached.
                        rk.setRelatedItem(null);
                    }
                }
                itemMeta.setRelatedKeywords(relatedKeywords);
            } else {
                // Without child metadata, both collections become empty lists, never null.
                itemMeta.setCustomMetaValues(new ArrayList<CustomMetaValue>());
                itemMeta.setRelatedKeywords(new ArrayList<RelatedKeyword>());
            }
        }
    }

    private List<RelatedKeyword> getRelatedKeywords(int publicationId, int itemId) {
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("itemId", itemId);
        // Sorted by category name, then keyword name.
        List<RelatedKeyword> relatedKeywords = executeQueryListResult(
                "from RelatedKeyword rk" +
                        " where rk.publicationId = :publicationId" +
                        " and rk.itemId = :itemId" +
                        " order by categoryName ASC," +
                        " keywordName ASC", queryParams);
        return relatedKeywords;
    }

    /**
     * Find by primary key using a specific type selector. By default, will load child metadata (keywords and related metadata)
     *
     * @param publicationId
     * @param itemId
     * @param itemType
     * @return ItemMeta
     */
    @Override
    public ItemMeta findByPrimaryKey(int publicationId, int itemId, ItemTypeSelector itemType) throws StorageException {
        return findByPrimaryKey(publicationId, itemId, itemType, true);
    }

    /**
     * Find by primary key using a specific type selector. Will optionally load child metadata (keywords and related metadata)
     *
     * @param publicationId
     * @param itemId
     * @param itemType
     * @return ItemMeta
     */
    @Override
    public ItemMeta findByPrimaryKey(int publicationId, int itemId, ItemTypeSelector itemType, boolean loadChildMetadata) throws StorageException {
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("itemId", itemId);
        ItemMeta itemMeta = executeQuerySingleResult(
                "from " + itemType.getEntityName() + " im" +
                        " where im.publicationId = :publicationId" +
                        " and im.itemId = :itemId", queryParams);
        loadItemMetaData(itemMeta, loadChildMetadata);
        return itemMeta;
    }

    /**
     * Find page URL by primary key
     *
     * @param publicationId
     * @param pageId
     * @return String
     */
    @Override
    public String getPageURL(int publicationId, int pageId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("pageId", pageId);
        // Selects only the url column. Returns null when no page matches.
        return (String) executeQuerySingleResult(
                "select im.url from " + ItemTypeSelector.PAGE.getEntityName() + " im" +
                        " where im.publicationId = :publicationId" +
                        " and im.itemId = :pageId", queryParams);
    }

    /**
     * Remove by primary key
     *
     * @param publicationId
     * @param itemId
     * @throws StorageException
     */
    @Override
    public void remove(int publicationId, int itemId) throws StorageException {
        // Pending writes are flushed first so the lookup sees them.
        flush();
        // Loads child metadata before removal (default true).
        ItemMeta foundItemMeta = findByPrimaryKey(publicationId, itemId);
        if (foundItemMeta != null) {
            LOG.debug("Removing item from storage");
            remove(foundItemMeta);
        } else {
            LOG.debug("Could not find item to remove from storage");
        }
    }


    /**
     * Create or update item. Uses clearItemMetaChildren(ItemMeta) in order
     * to clear the custom meta values and related keywords stored for the item.
     *
     * @param itemMeta
     * @throws StorageException
     */
    @Override
    public void store(ItemMeta itemMeta) throws StorageException {
        // Existing custom meta values and keywords are deleted first, so create writes only the
        // current ones. The flush sends the deletes before the create.
        clearItemMetaChildren(itemMeta);
        flush();
        // Oversized values are only logged; the store continues.
        verifyCustomMetaSize(itemMeta);
        create(itemMeta);
    }

    /**
     * This detects when a custom meta string value is > 3000 bytes but doesn't fix it; it only logs a warning.
     *
     * @param itemMeta
     * @throws StorageException
     */
    private void verifyCustomMetaSize(ItemMeta itemMeta) throws StorageException {
        if (itemMeta.getCustomMetaValues() != null) {
            List<CustomMetaValue> customMetaValueList = itemMeta.getCustomMetaValues();
            for (CustomMetaValue customMetaValue : customMetaValueList) {
                String customStringValue = customMetaValue.getStringValue();
                if (customStringValue != null) {
                    // Counted in UTF-8 bytes, not characters. For example, 1500 'é' characters are
                    // 3000 bytes and pass, while 1501 are 3002 bytes and log a warning.
                    if (customStringValue.getBytes(Charsets.UTF_8).length > SUPPORTED_CUSTOM_STRING_VALUE) {
                        LOG.warn("CustomMeta string value is bigger than what the database might support; the database might throw an error, for item {} ({})", itemMeta.getTitle(), itemMeta.getItemId());
                    }
                }
            }
        }
    }

    /**
     * Plugin for processing custom meta.
     *
     * @param itemMeta
     * @throws StorageException
     */
    @Override
    public void setFullCustomMeta(Item itemMeta) throws StorageException {
        // Only FullItemMeta carries a custom meta document; other items are logged and skipped.
        if (itemMeta instanceof FullItemMeta) {
            FullItemMeta fullItemMeta = (FullItemMeta) itemMeta;
            Document document = fullItemMeta.getCustomMetaAsDocument();
            if (document != null) {

                HashMap typeMap = fullItemMeta.getCustomMetaTypeMap();
                // Type info is added to the DOM before processing. The same typeMap is then used
                // to build the CustomMeta.
                DOMToCustomMetaConvertor.addTypeInfo(document.getDocumentElement(), typeMap);
                // The processed document replaces the local reference.
                document = processor.process(document);

                CustomMeta customMeta = DOMToCustomMetaConvertor.getCustomMeta(document, typeMap);
                fullItemMeta.setInternalCustomMeta(customMeta);
            }
        } else {
            LOG.debug("Unable to load custom metadata for item: " + itemMeta.getId());
        }
    }


    /**
     * Find binary by primary key. By default, will load child metadata
     *
     * @param publicationId
     * @param itemId
     * @return BinaryMeta
     */
    @Override
    public BinaryMeta findBinaryByPrimaryKey(int publicationId, int itemId) throws StorageException {
        return findBinaryByPrimaryKey(publicationId, itemId, true);
    }

    /**
     * Find binary by primary key. Will optionally load child metadata
     *
     * @param publicationId
     * @param itemId
     * @return BinaryMeta
     */
    @Override
    public BinaryMeta findBinaryByPrimaryKey(int publicationId, int itemId, boolean loadChildMetaData) throws StorageException {
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("itemId", itemId);
        BinaryMeta binaryMeta = executeQuerySingleResult(
                "from BinaryMeta bm" +
                        " where bm.publicationId = :publicationId" +
                        " and bm.itemId = :itemId", queryParams);

        if (binaryMeta != null) {
            // Child metadata goes onto the multimedia meta, not the binary meta. A null multimedia
            // meta is ignored by loadItemMetaData.
            loadItemMetaData(binaryMeta.getMultimediaMeta(), loadChildMetaData);
        }
        return binaryMeta;
    }

    /**
     * Remove binary by primary key
     *
     * @param publicationId
     * @param itemId
     * @throws StorageException
     */
    @Override
    public void removeBinary(int publicationId, int itemId) throws StorageException {
        flush();
        BinaryMeta foundBinaryMeta = findBinaryByPrimaryKey(publicationId, itemId);
        if (foundBinaryMeta != null) {
            LOG.debug("Removing binary meta from storage");
            // The binary meta is removed and flushed before the item meta with the same
            // publication and item id.
            remove(foundBinaryMeta);
            flush();
            // Remove multimedia component meta
            remove(publicationId, itemId);
            flush();
        } else {
            LOG.debug("Could not find binary meta to remove from storage");
        }
    }

    /**
     * Create or update binary.
     * Stores the related multimedia component meta first, then creates or updates the binary meta.
     *
     * @param binaryMeta
     * @throws StorageException
     */
    @Override
    public void store(BinaryMeta binaryMeta) throws StorageException {
        // Create or update related multimedia component meta
        if (binaryMeta.getMultimediaMeta() == null) {
            // Lookup a component meta
            ComponentMeta componentMeta = (ComponentMeta) findByPrimaryKey(binaryMeta.getPublicationId(),
                    binaryMeta.getItemId(),
                    ItemTypeSelector.COMPONENT);
            // With no component meta stored, a default one is built from the binary meta.
            if (componentMeta == null) {
                //Create a default multimedia component meta
                componentMeta = MapperFactory.mapDefaultMultimediaComponentMeta(binaryMeta);
            } else {
                //If there is a component that has the same publication id and item id,
                //it is treated as a multimedia meta
                componentMeta.setMultimedia(true);
                componentMeta.setLastPublishDate(Calendar.getInstance().getTime());
            }
            binaryMeta.setMultimediaMeta(componentMeta);
        }

        //store componentMeta, then the binaryMeta
        store(binaryMeta.getMultimediaMeta());
        flush();
        BinaryMeta foundBinaryMeta = findBinaryByPrimaryKey(binaryMeta.getPublicationId(),
                binaryMeta.getItemId());
        // The binary meta keeps only the component's id; the object reference is dropped before
        // update or create.
        binaryMeta.setMultimediaMetaId(binaryMeta.getMultimediaMeta().getId());
        binaryMeta.setMultimediaMeta(null);

        if (foundBinaryMeta != null) {
            LOG.debug("Updating binary meta from storage");
            // The stored entity id is reused for update. The create branch clears it so a new row
            // is made.
            binaryMeta.setEntityId(foundBinaryMeta.getEntityId());
            super.update(binaryMeta);
        } else {
            LOG.debug("Creating new binary meta in storage");
            binaryMeta.setEntityId(null);
            super.create(binaryMeta);
        }
    }


    /**
     * Removes ItemMeta children objects (custom meta values by foreign key and type,
     * related keywords by foreign key).
     *
     * @param componentMeta
     * @throws StorageException
     */
    private void clearItemMetaChildren(ItemMeta componentMeta) throws StorageException {
        // Remove by foreign key and type
        StringBuilder queryBuilder = new StringBuilder();
        // Custom meta values are matched by publication, item id and item type.
        queryBuilder.append("from CustomMetaValue cmv" +
                " where cmv.publicationId = :publicationId");
        queryBuilder.append(" and cmv.itemId = :itemId" +
                " and cmv.itemType= :itemType");

        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", componentMeta.getPublicationId());
        queryParams.put("itemId", componentMeta.getItemId());
        queryParams.put("itemType", componentMeta.getItemType());

        List<CustomMetaValue> customMetas = executeQueryListResult(queryBuilder.toString(), queryParams);
        // Flushed before the matched values are removed.
        flush();
        if (customMetas != null) {
            for (CustomMetaValue customMeta : customMetas) {
                remove(customMeta);
            }
        }

        // Remove the related keywords by foreign key
        queryBuilder = new StringBuilder();
        // Keywords are matched only by publication and item id, without item type.
        queryBuilder.append("from RelatedKeyword rk" +
                " where rk.publicationId = :publicationId");
        queryBuilder.append(" and rk.itemId = :itemId");

        queryParams = new HashMap<>();
        queryParams.put("publicationId", componentMeta.getPublicationId());
        queryParams.put("itemId", componentMeta.getItemId());

        List<RelatedKeyword> keywords = executeQueryListResult(queryBuilder.toString(), queryParams);
        // Flushed before the matched keywords are removed.
        flush();
        if (keywords != null) {
            for (RelatedKeyword keyword : keywords) {
                remove(keyword);
            }
        }

        // This method does not set the customMeta or keyword collections on the ItemMeta itself.
    }
}
