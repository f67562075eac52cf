package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheElement;
import com.telmerex.cache.CacheFactory;
import com.telmerex.cache.KeyGenerator;
import com.telmerex.meta.Item;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ItemTypeSelector;

import java.io.Serializable;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Cached implementation of ItemDAO. This implementation only touches the ItemMeta cache region.
 */
@Scope("prototype")
@Component("CachedItemDAO")
public class CachedItemDAO extends CachedBaseDAO implements ItemDAO {

    /**
     * This region holds several key shapes for items, pages and binaries. Trailing parts such as
     * "url", "binaryMeta", the flag text or the entity name keep them apart. Each cached entry is
     * tied by addDependency to the key that the matching store or remove invalidates.
     */
    private final Cache itemMetaCache;

    public CachedItemDAO(BaseDAO wrappedDAO) {
        super(wrappedDAO);
        itemMetaCache = CacheFactory.getInstance().getCache(ItemMeta.class.getName());
    }

    private ItemDAO getWrappedDAO() {
        // wrappedDAO comes from CachedBaseDAO and is cast on each call. A wrapped bean of the
        // wrong type fails at first use.
        return (ItemDAO) wrappedDAO;
    }

    /**
     * Returns an ItemMeta instance with the specified primary key.
     *
     * @param publicationId the ID of the publication the Item belongs to
     * @param itemId The ID of the Item.
     * @return An instance of class ItemMeta which derives from com.telmerex.meta.Item
     */
    @Override
    public ItemMeta findByPrimaryKey(int publicationId, int itemId, boolean loadChildMetaData) throws StorageException {
        // Inside a transaction the cache is neither read nor filled.
        if (isNotInTransaction()) {
            // For example, publication 5, item 42 and true give the key (5, 42, "true"). Its
            // dependency is (5, 42), which remove(5, 42) and store invalidate.
            Serializable key = KeyGenerator.createKey(publicationId, itemId, Boolean.toString(loadChildMetaData));
            CacheElement element = itemMetaCache.getCacheElement(key);
            // A missing element and a placeholder element both count as a miss.
            if (element != null && !element.isPlaceHolder()) {
                return (ItemMeta) element.getValue();
            } else {
                ItemMeta result = getWrappedDAO().findByPrimaryKey(publicationId, itemId, loadChildMetaData);
                // The result is put with no null check. The dependency is added right after, for
                // the same key.
                itemMetaCache.put(key, result);
                itemMetaCache.addDependency(key, ItemMeta.class.getName(), createKey(publicationId, itemId));
                return result;
            }
        } else {
            return getWrappedDAO().findByPrimaryKey(publicationId, itemId, loadChildMetaData);
        }
    }

    /**
     * Returns an ItemMeta instance with the specified primary key.
     *
     * @param publicationId the ID of the publication the Item belongs to
     * @param itemId The ID of the Item.
     * @return An instance of class ItemMeta which derives from com.telmerex.meta.Item
     */
    @Override
    public ItemMeta findByPrimaryKey(int publicationId, int itemId) throws StorageException {
        // This delegates with true, so it shares the (publicationId, itemId, "true") entry with
        // explicit calls.
        return findByPrimaryKey(publicationId, itemId, true);
    }

    /**
     * Returns an ItemMeta instance with the specified primary key and of specified item meta data type.
     *
     * @param publicationId      the ID of the publication the Item belongs to.
     * @param itemId             The ID of the Item.
     * @param itemMetaType       Expected type of ItemMeta
     * @param loadChildMetaData  Denotes if only initial part of ItemMeta is returned or the child meta data is populated
     * @return An instance of class ItemMeta which derives from com.telmerex.meta.Item
     */
    @Override
    public ItemMeta findByPrimaryKey(int publicationId,
                                     int itemId,
                                     ItemTypeSelector itemMetaType,
                                     boolean loadChildMetaData) throws StorageException {
        if (isNotInTransaction()) {
        // The entity name is part of the key, so one item read through different selectors gets
        // separate entries. All of them depend on (publicationId, itemId).
        Serializable key = KeyGenerator.createKey(publicationId, itemId, itemMetaType.getEntityName(), Boolean.toString(loadChildMetaData));
        CacheElement element = itemMetaCache.getCacheElement(key);
        if (element != null && !element.isPlaceHolder()) {
            return (ItemMeta) element.getValue();
        } else {
            ItemMeta result = getWrappedDAO().findByPrimaryKey(publicationId, itemId, itemMetaType, loadChildMetaData);
            itemMetaCache.put(key, result);
            itemMetaCache.addDependency(key, ItemMeta.class.getName(), createKey(publicationId, itemId));
            return result;
        }
        }
        else {
            return  getWrappedDAO().findByPrimaryKey(publicationId, itemId, itemMetaType, loadChildMetaData);
        }
    }

    /**
     * Returns an ItemMeta instance with the specified primary key and of specified item meta data type.
     *
     * @param publicationId the ID of the publication the Item belongs to.
     * @param itemId        The ID of the Item.
     * @param itemType      expected type of ItemMeta
     * @return An instance of class ItemMeta which derives from com.telmerex.meta.Item
     */
    @Override
    public ItemMeta findByPrimaryKey(int publicationId, int itemId, ItemTypeSelector itemType) throws StorageException {
        return findByPrimaryKey(publicationId, itemId, itemType, true);
    }

    @Override
    public List<ItemMeta> findAll(int publicationId, ItemTypeSelector itemSelector) throws StorageException {
        // Lists are passed through uncached.
        return getWrappedDAO().findAll(publicationId, itemSelector);    //  TODO: What would we cache here?
    }

    /**
     * Returns the PageMeta objects with the specified page URL attribute.
     *
     * @param pageURL The URL value of the URL attribute of the page item.
     * @return A list of PageMeta instances with the specified page URL.
     */
    @Override
    public List<PageMeta> findByPageURL(String pageURL) throws StorageException {
        return getWrappedDAO().findByPageURL(pageURL);    //  TODO: What would we cache here?
    }

    /**
     * Returns the URL of the specified page, cached outside of transactions.
     */
    @Override
    public String getPageURL(int publicationId, int pageId) throws StorageException {
        if (isNotInTransaction()) {
            // The "url" part keeps this entry apart from item entries with the same ids. For
            // example, (5, 42, "url") differs from (5, 42).
            Serializable key = KeyGenerator.createKey(publicationId, pageId, "url");
            String result = (String) itemMetaCache.get(key);
            if (result == null) {
                result = getWrappedDAO().getPageURL(publicationId, pageId);
                // Only non-null URLs are cached, so a page without a URL reaches the wrapped DAO
                // every time.
                if (result != null) {
                    itemMetaCache.put(key, result);
                    itemMetaCache.addDependency(key, ItemMeta.class.getName(), createKey(publicationId, pageId));
                }
            }
            return result;
        } else {
            return getWrappedDAO().getPageURL(publicationId, pageId);
        }
    }

    /**
     * Returns an instance of PageMeta object with the specified page URL attribute.
     *
     * @param pageURL The URL value of the URL attribute of the page item.
     * @return An instance of class PageMeta which derives from com.telmerex.meta.Item if a page with
     *         the specified page URL exists, null otherwise.
     */
    @Override
    public PageMeta findByPageURL(int publicationId, String pageURL) throws StorageException {
        if (isNotInTransaction()) {
            // The key is the URL, and the item id is known only after loading. The dependency is
            // therefore taken from the result, so storing or removing that page clears this entry.
            Serializable key = KeyGenerator.createKey(publicationId, pageURL);
            PageMeta result = (PageMeta)itemMetaCache.get(key);
            if (result == null) {
                result = getWrappedDAO().findByPageURL(publicationId, pageURL);
                if (result != null ) {
                    itemMetaCache.put(key, result);
                    itemMetaCache.addDependency(key, ItemMeta.class.getName(), createKey(publicationId, result.getItemId()));
                }
            }
            return result;
        } else {
            return getWrappedDAO().findByPageURL(publicationId, pageURL);
        }
    }

    /**
     * Loads additional ItemMeta data through the wrapped DAO.
     *
     * @param itemMeta           ItemMeta loaded to specify initial information
     * @param loadChildMetaData  Denotes if only initial part of ItemMeta is returned or the child meta data is populated
     */
    @Override
    public void loadItemMetaData(ItemMeta itemMeta, boolean loadChildMetaData) {
        // This passes through without touching the cache.
        getWrappedDAO().loadItemMetaData(itemMeta, loadChildMetaData);
    }

    /**
     * Removes an item by its primary key.
     */
    @Override
    public void remove(int publicationId, int itemId) throws StorageException {
        getWrappedDAO().remove(publicationId, itemId);
        invalidate(ItemMeta.class.getName(), createKey(publicationId, itemId));
    }

    /**
     * Inserts an Item in the data source.
     *
     * @param itemMeta An instance of class ItemMeta to be persisted
     */
    @Override
    public void store(ItemMeta itemMeta) throws StorageException {
        getWrappedDAO().store(itemMeta);
        invalidate(ItemMeta.class.getName(), createKey(itemMeta));
    }

    /**
     * Stores all custom meta data of the item through the wrapped DAO.
     *
     * @param itemMeta The item to store
     */
    @Override
    public void setFullCustomMeta(Item itemMeta) throws StorageException {
        getWrappedDAO().setFullCustomMeta(itemMeta);
    }

    /**
     * Returns a BinaryMeta instance with all information
     *
     * @param publicationId The ID of the publication the binary belongs to
     * @param binaryId      The ID of the binary object
     */
    @Override
    public BinaryMeta findBinaryByPrimaryKey(int publicationId, int binaryId) throws StorageException {
        // This delegates with full set to true and shares that cached entry.
        return findBinaryByPrimaryKey(publicationId, binaryId, true);
    }

    /**
     * Returns a BinaryMeta instance
     *
     * @param publicationId The ID of the publication the binary belongs to
     * @param binaryId      The ID of the binary object
     * @param full Indicates if the full data of the binary object should be loaded
     */
    @Override
    public BinaryMeta findBinaryByPrimaryKey(int publicationId, int binaryId, boolean full) throws StorageException {
        if (isNotInTransaction()) {
            // The full flag is part of the key, so full and partial loads are cached separately.
            Serializable key = createBinaryKey(publicationId, binaryId, full);
            CacheElement element = itemMetaCache.getCacheElement(key);
            if (element != null && !element.isPlaceHolder()) {
                return (BinaryMeta) element.getValue();
            } else {
                BinaryMeta result = getWrappedDAO().findBinaryByPrimaryKey(publicationId, binaryId, full);
                itemMetaCache.put(key, result);
                // Both full variants depend on the flagless key (publicationId, binaryId,
                // "binaryMeta"). That key is the one removeBinary and store(BinaryMeta)
                // invalidate.
                itemMetaCache.addDependency(key, ItemMeta.class.getName(), createBinaryKey(publicationId, binaryId));
                return result;
            }
        } else {
            return getWrappedDAO().findBinaryByPrimaryKey(publicationId, binaryId, full);
        }
    }

    /**
     * Removes a binary object by its primary key.
     */
    @Override
    public void removeBinary(int publicationId, int binaryId) throws StorageException {
        getWrappedDAO().removeBinary(publicationId, binaryId);
        // Both keys are cleared. The binary key covers the binary entries, and the plain item key
        // covers entries that findByPrimaryKey cached under the same id.
        invalidate(ItemMeta.class.getName(), createBinaryKey(publicationId, binaryId));
        invalidate(ItemMeta.class.getName(), createKey(publicationId, binaryId));
    }

    /**
     * Inserts a BinaryMeta instance in the data source.
     *
     * @param binaryMeta An instance of class BinaryMeta to be persisted
     */
    @Override
    public void store(BinaryMeta binaryMeta) throws StorageException {
        getWrappedDAO().store(binaryMeta);
        // Like removeBinary, this clears both the binary key and the plain item key for the
        // binary's item id.
        invalidate(ItemMeta.class.getName(), createBinaryKey(binaryMeta));
        invalidate(ItemMeta.class.getName(), createKey(binaryMeta.getPublicationId(), binaryMeta.getItemId()));
    }

    //
    // Static helper methods
    //

    private static Serializable createKey(ItemMeta itemMeta) {
        return createKey(itemMeta.getPublicationId(), itemMeta.getItemId());
    }

    private static Serializable createKey(final int publicationId, final int itemId) {
        return KeyGenerator.createKey(publicationId, itemId);
    }

    private static Serializable createBinaryKey(BinaryMeta binaryMeta) {
        return createBinaryKey(binaryMeta.getPublicationId(), binaryMeta.getItemId());
    }

    private static Serializable createBinaryKey(final int publicationId, final int binaryItemId) {
        // The "binaryMeta" part keeps (5, 42, "binaryMeta") apart from the item key (5, 42) and
        // the URL key (5, 42, "url").
        return KeyGenerator.createKey(publicationId, binaryItemId, "binaryMeta");
    }

    private static Serializable createBinaryKey(final int publicationId, final int binaryItemId, final boolean full) {
        return KeyGenerator.createKey(publicationId, binaryItemId, "binaryMeta", Boolean.toString(full));
    }

}
