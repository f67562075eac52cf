/*
 * Reads and writes item metadata rows through JPA queries built as strings with named parameters,
 * then fills in each found item's related keywords or empties its child lists. Lookups run a query
 * through the base class helpers and pass the result to loadItemMetaData, so callers get items
 * with keywords ordered by category and keyword name. A write first deletes the item's stored
 * custom meta values and keywords, flushes, and then creates the new row. Storing a binary first
 * stores its component metadata and only then creates or updates the binary row. Custom meta XML
 * is turned into a CustomMeta object by the flattening processor.
 */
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
 * Retrieving and extracting information from already processed items in storage.
 */
@Component("JPAItemDAO")
@Scope(value = "prototype")
public class JPAItemDAO extends JPABaseDAO implements ItemDAO {
    /**
     * Accessing logging resources.
     */
    private static final Logger LOG = LoggerFactory.getLogger(JPAItemDAO.class);

    /**
     * Used only by setFullCustomMeta to flatten embedded fields in the custom meta DOM; it is
     * protected and non-final, so it can be replaced on an instance or in a subclass.
     */
    protected CustomMetaProcessor processor = new FlatteningCustomMetaEmbeddedFieldsProcessor();


    /**
     * Both constructors pass their arguments straight to JPABaseDAO; this one has no EntityManager
     * argument, the other supplies one.
     */
    public JPAItemDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageType) {
        super(storageId, entityManagerFactory, storageType);
    }
    public JPAItemDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageType) {
        super(storageId, entityManagerFactory, entityManager, storageType);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ItemMeta> findAll(int publicationId, ItemTypeSelector itemSelector) throws StorageException {
        // The entity name comes from the selector, so the same query serves any kind the selector
        // names, such as PAGE or COMPONENT; only the publication id is bound as a parameter.
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from ").append(itemSelector.getEntityName());
        queryBuilder.append(" im where im.publicationId = :publicationId");

        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", publicationId);
        List<ItemMeta> itemMetas = executeQueryListResult(queryBuilder.toString(), queryParams);
        // Each result gets its related keywords loaded, which costs one extra query per item.
        for (ItemMeta itemMeta : itemMetas) {
            loadItemMetaData(itemMeta, true);
        }
        return itemMetas;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PageMeta findByPageURL(int publicationId, String urlPath) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from PageMeta pm where pm.publicationId = :publicationId");
        // The database matches on lower-cased URLs, and the stored URL is compared exactly
        // afterwards only when case sensitivity is configured.
        queryBuilder.append(" and lower(pm.url) = :urlPath");

        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("urlPath", urlPath.toLowerCase());
        PageMeta foundPageMeta = executeQuerySingleResult(queryBuilder.toString(), queryParams);
        if (foundPageMeta != null) {
            Configuration storageConfiguration = StorageManagerFactory.getConfiguration();
            boolean caseSensitiveFindByURL = ConfigurationHelper.getBooleanValue(storageConfiguration, ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY, false);
            // With the setting off, which is its default, any case-insensitive match is returned.
            // With it on, a stored "/News/Index.html" found for "/news/index.html" fails equals,
            // and the method returns null.
            if (!caseSensitiveFindByURL || foundPageMeta.getUrl().equals(urlPath)) {
                loadItemMetaData(foundPageMeta, true);
                return foundPageMeta;
            } //With case sensitive find the case insensitive match must also match exactly.
        }
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public List<PageMeta> findByPageURL(String urlPath) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        // There is no publication filter here, so matches from every publication are returned.
        queryBuilder.append("from PageMeta pm where lower(pm.url) = :urlPath");

        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("urlPath", urlPath.toLowerCase());
        
        Configuration storageConfiguration = StorageManagerFactory.getConfiguration();
        boolean caseSensitiveFindByURL = ConfigurationHelper.getBooleanValue(storageConfiguration, ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY, false);
        List<PageMeta> foundPageMetas = executeQueryListResult(queryBuilder.toString(), queryParams);
        List<PageMeta> filteredPageMetas = new ArrayList<>(); 
        for (PageMeta pageMeta : foundPageMetas) {
            // The case rule is applied per row: with case sensitivity on, a row whose URL differs
            // from urlPath only in case is dropped, and only kept rows get their keywords loaded.
            if (!caseSensitiveFindByURL || pageMeta.getUrl().equals(urlPath)) {
                loadItemMetaData(pageMeta, true);
                filteredPageMetas.add(pageMeta);
            }
        } //If caseSensitiveFindByURL is true we must return the list of all URLs equal.       
        return filteredPageMetas;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ItemMeta findByPrimaryKey(int publicationId, int itemId) throws StorageException {
        // Defaults to loading child metadata.
        return findByPrimaryKey(publicationId, itemId, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ItemMeta findByPrimaryKey(int publicationId, int itemId, boolean loadChildMetaData) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from ItemMeta im where im.publicationId = :publicationId");
        queryBuilder.append(" and im.itemId = :itemId");

        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("itemId", itemId);
        ItemMeta itemMeta = executeQuerySingleResult(queryBuilder.toString(), queryParams);
        // loadItemMetaData ignores a null result, so a missing item comes back as null.
        loadItemMetaData(itemMeta, loadChildMetaData);
        return itemMeta;
    }

    /**
     * With loadChildMetaData true, only related keywords are fetched and attached; custom meta
     * values are left as the entity holds them. With false, both lists are replaced by new empty
     * lists, so callers see empty children rather than unloaded ones. A null item is a no-op.
     */
    @Override
    public void loadItemMetaData(ItemMeta itemMeta, boolean loadChildMetaData) {
        if (itemMeta != null) {
            if (loadChildMetaData) {
                List<RelatedKeyword> relatedKeywords = getRelatedKeywords(itemMeta.getPublicationId(), itemMeta.getItemId());
                if (relatedKeywords != null) {
                    for (RelatedKeyword rk : relatedKeywords) {
                        // Each keyword's related item is cleared before the list is attached, so
                        // the returned keywords carry no item reference.
                        rk.setRelatedItem(null);
                    }
                }
                itemMeta.setRelatedKeywords(relatedKeywords);
            } else {
                itemMeta.setCustomMetaValues(new ArrayList<CustomMetaValue>());
                itemMeta.setRelatedKeywords(new ArrayList<RelatedKeyword>());
            }
        }
    }

    /**
     * Fetches the item's keywords ordered by category name, then keyword name; it matches on
     * publication and item id only, not on item type.
     */
    private List<RelatedKeyword> getRelatedKeywords(int publicationId, int itemId) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from RelatedKeyword rk where rk.publicationId = :publicationId");
        queryBuilder.append(" and rk.itemId = :itemId order by categoryName ASC, keywordName ASC");

        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("itemId", itemId);
        List<RelatedKeyword> relatedKeywords = executeQueryListResult(queryBuilder.toString(), queryParams);
        return relatedKeywords;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ItemMeta findByPrimaryKey(int publicationId, int itemId, ItemTypeSelector itemType) throws StorageException {
        return findByPrimaryKey(publicationId, itemId, itemType, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ItemMeta findByPrimaryKey(int publicationId, int itemId, ItemTypeSelector itemType, boolean loadChildMetadata) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        // Queries the entity named by the selector, so a row of another kind with the same ids is
        // not returned.
        queryBuilder.append("from ").append(itemType.getEntityName());
        queryBuilder.append(" im where im.publicationId = :publicationId");
        queryBuilder.append(" and im.itemId = :itemId");

        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("itemId", itemId);
        ItemMeta itemMeta = executeQuerySingleResult(queryBuilder.toString(), queryParams);
        loadItemMetaData(itemMeta, loadChildMetadata);
        return itemMeta;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPageURL(int publicationId, int pageId) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        // Selects only the url column of the page entity, so the result is a String rather than a
        // PageMeta, and no keywords are loaded.
        queryBuilder.append("select im.url from ").append(ItemTypeSelector.PAGE.getEntityName());
        queryBuilder.append(" im where im.publicationId = :publicationId");
        queryBuilder.append(" and im.itemId = :pageId");

        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("pageId", pageId);
        return executeQuerySingleResult(queryBuilder.toString(), queryParams);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void remove(int publicationId, int itemId) throws StorageException {
        // Pending changes are flushed before the lookup so the query sees them; the lookup also
        // loads keywords, and a missing item is only logged.
        flush();
        ItemMeta foundItemMeta = findByPrimaryKey(publicationId, itemId);
        if (foundItemMeta != null) {
            LOG.debug("Removing item from storage");
            remove(foundItemMeta);
        } else {
            LOG.debug("Could not find item to remove from storage");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void store(ItemMeta itemMeta) throws StorageException {
        // Order matters: the stored custom meta values and keywords for this item are deleted and
        // flushed before the size check and the create, so the new children replace the old ones
        // rather than adding to them.
        clearItemMetaChildren(itemMeta);
        flush();
        verifyCustomMetaSize(itemMeta);
        create(itemMeta);
    }

    /**
     * The limit is in bytes, not characters. A 1500-character string of two-byte UTF-8 characters
     * is 3000 bytes and passes, while 1501 such characters give 3002 bytes and log a warning.
     */
    private static final int SUPPORTED_CUSTOM_STRING_VALUE = 3000;

    /**
     * Checks the size of the CustomMeta string values and logs a warning for values that
     * may be too big for the database.
     * @param itemMeta meta entity containing CustomMeta values to check
     */
    private void verifyCustomMetaSize(ItemMeta itemMeta) throws StorageException {
        if (itemMeta.getCustomMetaValues() != null) {
            List<CustomMetaValue> customMetaValueList = itemMeta.getCustomMetaValues();
            for (CustomMetaValue customMetaValue : customMetaValueList) {
                String customStringValue = customMetaValue.getStringValue();
                // A warning is logged once per oversize value, and the store still continues; null
                // string values are skipped.
                if (customStringValue != null && customStringValue.getBytes(Charsets.UTF_8).length > SUPPORTED_CUSTOM_STRING_VALUE) {
                    LOG.warn("CustomMeta string value is bigger than what the database might support; the database might throw an error, for item {} ({})", itemMeta.getTitle(),  itemMeta.getItemId());
                }
            }
        }
    }

    /**
     * @param itemMeta - the CM item.
     * @exception StorageException - if generic exceptions occur.
     */
    @Override
    public void setFullCustomMeta(Item itemMeta) throws StorageException {
        // Only FullItemMeta carries the custom meta DOM, so any other Item is logged and left
        // unchanged; a FullItemMeta without a document is also left unchanged.
        if (itemMeta instanceof FullItemMeta) {
            FullItemMeta fullItemMeta = (FullItemMeta) itemMeta;
            Document document = fullItemMeta.getCustomMetaAsDocument();
            if (document != null) {
                HashMap typeMap = fullItemMeta.getCustomMetaTypeMap();
                // Type info is added to the root element before flattening, and the same type map
                // is passed again when the flattened document is converted, so both steps see the
                // field types.
                DOMToCustomMetaConvertor.addTypeInfo(document.getDocumentElement(), typeMap);
                document = processor.process(document); //flatten the embedded custom meta fields
                CustomMeta customMeta = DOMToCustomMetaConvertor.getCustomMeta(document, typeMap);
                fullItemMeta.setInternalCustomMeta(customMeta);
            }
        } else {
            LOG.debug("Unable to load custom metadata for item: " + itemMeta.getId());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BinaryMeta findBinaryByPrimaryKey(int publicationId, int itemId) throws StorageException {
        return findBinaryByPrimaryKey(publicationId, itemId, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BinaryMeta findBinaryByPrimaryKey(int publicationId, int itemId, boolean loadChildMetaData) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from BinaryMeta bm where bm.publicationId = :publicationId");
        queryBuilder.append(" and bm.itemId = :itemId");

        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("itemId", itemId);
        BinaryMeta binaryMeta = executeQuerySingleResult(queryBuilder.toString(), queryParams);
        // A missing binary returns null; otherwise only its multimedia component meta gets child
        // metadata loaded.
        if (binaryMeta != null) {
            loadItemMetaData(binaryMeta.getMultimediaMeta(), loadChildMetaData);
        }
        return binaryMeta;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void removeBinary(int publicationId, int itemId) throws StorageException {
        flush();
        BinaryMeta foundBinaryMeta = findBinaryByPrimaryKey(publicationId, itemId);
        if (foundBinaryMeta != null) {
            LOG.debug("Removing binary meta from storage");
            // The binary row is removed and flushed first. Then the item meta with the same
            // publication and item id is removed through remove(int, int), which flushes and looks
            // that item up again.
            remove(foundBinaryMeta);
            flush();
            remove(publicationId, itemId);
            flush();
        } else {
            LOG.debug("Could not find binary meta to remove from storage");
        }
    }
    
    @Override
    public void store(BinaryMeta binaryMeta) throws StorageException {
        // A binary without component metadata gets one. An existing component row is marked
        // multimedia and stamped with the current time as its last publish date; if there is none,
        // the mapper builds a default one from the binary.
        if (binaryMeta.getMultimediaMeta() == null) {
            ComponentMeta componentMeta = (ComponentMeta) findByPrimaryKey(binaryMeta.getPublicationId(), binaryMeta.getItemId(), ItemTypeSelector.COMPONENT);
            if (componentMeta == null) {
                componentMeta = MapperFactory.mapDefaultMultimediaComponentMeta(binaryMeta);
            } else {
                componentMeta.setMultimedia(true);
                componentMeta.setLastPublishDate(Calendar.getInstance().getTime());
            }
            binaryMeta.setMultimediaMeta(componentMeta);
        }
        // The component meta goes through store(ItemMeta), which clears its old children and
        // creates it, and it is flushed before the binary lookup.
        store(binaryMeta.getMultimediaMeta());
        flush();

        BinaryMeta foundBinaryMeta = findBinaryByPrimaryKey(binaryMeta.getPublicationId(), binaryMeta.getItemId());
        // The multimedia meta is cleared on the passed object before the update or create, so the
        // binary row is written on its own. Afterwards the caller's object no longer references
        // its component.
        binaryMeta.setMultimediaMeta(null);
        if (foundBinaryMeta != null) {
            LOG.debug("Updating binary meta from storage");
            super.update(binaryMeta);
        } else {
            LOG.debug("Creating new binary meta in storage");
            super.create(binaryMeta);
        }
    }


    /**
     * Service method to remove the custom meta values and related keywords stored for a Meta.
     * @param componentMeta the meta whose children are removed
     */
    private void clearItemMetaChildren(ItemMeta componentMeta) throws StorageException {
        // Custom meta values are matched on publication, item id and item type, while the keywords
        // below are matched on publication and item id only. After each list is loaded, pending
        // changes are flushed and its rows are removed one at a time.
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from CustomMetaValue cmv where cmv.publicationId = :publicationId");
        queryBuilder.append(" and cmv.itemId = :itemId and cmv.itemType= :itemType");

        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", componentMeta.getPublicationId());
        queryParams.put("itemId", componentMeta.getItemId());
        queryParams.put("itemType", componentMeta.getItemType());

        //custom meta
        List<CustomMetaValue> customMetas = executeQueryListResult(queryBuilder.toString(), queryParams);
        flush();
        if (customMetas != null) {
            for (CustomMetaValue customMeta : customMetas) {
                remove(customMeta);
            }
        }

        //keywords
        queryBuilder = new StringBuilder();
        queryBuilder.append("from RelatedKeyword rk where rk.publicationId = :publicationId");
        queryBuilder.append(" and rk.itemId = :itemId");

        queryParams = new HashMap<>();
        queryParams.put("publicationId", componentMeta.getPublicationId());
        queryParams.put("itemId", componentMeta.getItemId());

        List<RelatedKeyword> keywords = executeQueryListResult(queryBuilder.toString(), queryParams);
        flush();
        if (keywords != null) {
            for (RelatedKeyword keyword : keywords) {
                remove(keyword);
            }
        }
    }
}
