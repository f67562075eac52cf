package com.telmerex.storage.filesystem.item;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.meta.MetaUtils;
import com.telmerex.broker.meta.custom.CustomMetaProcessor;
import com.telmerex.broker.meta.custom.DOMToCustomMetaConvertor;
import com.telmerex.broker.meta.custom.FlatteningCustomMetaEmbeddedFieldsProcessor;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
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
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.storage.filesystem.FSBaseDAO;
import com.telmerex.storage.filesystem.FSEntityManager;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.util.FileUtils;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCMURI;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Provides methods for working with File System storage of item meta data.
 */
public class FSItemDAO extends FSBaseDAO implements ItemDAO {

    private org.slf4j.Logger log = LoggerFactory.getLogger(FSItemDAO.class);
    private List<String> supportedFolders = new ArrayList<String>();
    private static final String FILE_EXTENSION = ".xml";
    /**
     * The default meta data folder name.
     */
    private static final String DEFAULT_FOLDER_NAME = "pagemeta";

    private static final String URL_META_FOLDER_NAME = "pagemeta/pageurl";

    private FSCustomMetaHome customMetaHome;

    protected CustomMetaProcessor processor;

    /**
     * Constructs the DAO object with the specified entity manager.
     * @param storageId Id of the storage.
     * @param storageType Type of the storage.
     * @param storageLocation Location of the storage.
     * @param entityManager File system entity manager.
     */
    public FSItemDAO(String storageId, String storageType, File storageLocation, FSEntityManager entityManager) {
        super(storageId, storageType, storageLocation, entityManager);
        customMetaHome = new FSCustomMetaHome(storageId, storageType, storageLocation, entityManager);
        initSupportedFolders();
    }

    /**
     * Constructs the DAO object without an entity manager.
     * @param storageId Id of the storage.
     * @param storageType Type of the storage.
     * @param storageLocation Location of the storage.
     */
    public FSItemDAO(String storageId, String storageType, File storageLocation) {
        super(storageId, storageType, storageLocation);
        customMetaHome = new FSCustomMetaHome(storageId, storageType, storageLocation);
        initSupportedFolders();
    }

    /**
     * List order is the search order used by getFile and getRelativePath. An item ID present in
     * several folders resolves to the component folder first, then template, page and keyword.
     */
    private void initSupportedFolders() {
        supportedFolders.add(ItemTypeSelector.COMPONENT.getItemLocation());
        supportedFolders.add(ItemTypeSelector.TEMPLATE.getItemLocation());
        supportedFolders.add(ItemTypeSelector.PAGE.getItemLocation());
        supportedFolders.add(ItemTypeSelector.KEYWORD.getItemLocation());
    }

    @Override
    public void setDefault(boolean isDefault) {
        super.setDefault(isDefault);
        customMetaHome.setDefault(isDefault);
        // setFullCustomMeta uses this processor, so it is null until setDefault has been called.
        processor = new FlatteningCustomMetaEmbeddedFieldsProcessor();
    }

    /**
     * Custom meta is loaded only when the item has none yet; values already present are kept. A
     * null item is ignored.
     */
    private void populateCustomMeta(ItemMeta itemMeta)
            throws StorageException {
        if (itemMeta != null &&
                (itemMeta.getCustomMetaValues() == null || itemMeta.getCustomMetaValues().isEmpty())) {
            List<CustomMetaValue> values = customMetaHome.findByPrimaryKey(itemMeta.getPublicationId(),
                                                                           itemMeta.getItemId(),
                                                                           itemMeta.getItemType());
            itemMeta.setCustomMetaValues(values);
        }
    }

    /**
     * Returns null for any selector other than these four.
     */
    private File getItemFolder(int publicationId, ItemTypeSelector itemSelector) {
        File itemFolder = null;
        switch(itemSelector) {
            case PAGE:
                itemFolder = new File(getStorageLocation(publicationId), ItemTypeSelector.PAGE.getItemLocation());
                break;
            case KEYWORD:
                itemFolder = new File(getStorageLocation(publicationId), ItemTypeSelector.KEYWORD.getItemLocation());
                break;
            case TEMPLATE:
                itemFolder = new File(getStorageLocation(publicationId), ItemTypeSelector.TEMPLATE.getItemLocation());
                break;
            case COMPONENT:
                itemFolder = new File(getStorageLocation(publicationId), ItemTypeSelector.COMPONENT.getItemLocation());
                break;
            default:
                break;
        }
        return itemFolder;
    }

    @Override
    public List<ItemMeta> findAll(int publicationId, ItemTypeSelector itemSelector)
            throws StorageException {
        File itemFolder = getItemFolder(publicationId, itemSelector);
        log.debug("Looking for all item metadata for publication/type " + publicationId + " / " + itemSelector + " in folder: " + itemFolder.toString());
        File[] foundFiles = itemFolder.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return !(pathname.getAbsolutePath().endsWith(FILE_EXTENSION)) ? false : true;
            }
        });
        List<ItemMeta> foundMetas = new ArrayList<ItemMeta>();
        // listFiles returns null when the folder is missing or unreadable, which gives an empty
        // list here.
        if (foundFiles != null) {
            for (File foundFile : foundFiles) {
                log.debug("Found the following metadata file: " + foundFile.toString());
                // A corrupt file makes readFromFile delete it and throw, which ends the whole
                // listing with that exception.
                ItemMeta foundMeta = readFromFile(foundFile, publicationId, true);
                populateCustomMeta(foundMeta);
                foundMetas.add(foundMeta);
            }
        }
        return foundMetas;
    }

    @Override
    public PageMeta findByPageURL(int publicationId, String urlPath)
            throws StorageException {
        PageMeta result = null;
        String dataPath = getStorageLocation(publicationId).toString();
        String fullPathName = StringUtils.joinMetaPaths(dataPath, URL_META_FOLDER_NAME, urlPath);
        // The joined path is normalized and checked against the URL metadata folder before any
        // file is read. A urlPath such as "../../pagemeta/1.xml" climbs out of pagemeta/pageurl,
        // so the lookup returns null instead of reading a file elsewhere in the data root.
        if (!isWithinFolder(new File(dataPath, URL_META_FOLDER_NAME), fullPathName)) {
            log.debug("The URL path does not point to a location inside the URL metadata folder: " + urlPath);
            return null;
        }
        try {
            TCMURI uri = new TCMURI(MetaUtils.readURIFromFile(fullPathName));
            // The publication and item IDs come from the URI stored in the URL file, not from the
            // publicationId argument. The cast requires that URI to resolve to a page.
            PageMeta meta = (PageMeta) findByPrimaryKey(uri.getPublicationId(), uri.getItemId());
            Configuration storageConfiguration = StorageManagerFactory.getConfiguration();
            boolean caseSensitiveFindByURL = ConfigurationHelper.getBooleanValue(storageConfiguration,
                                                                                 ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY,
                                                                                 false);
            if (meta != null) {
                // With case sensitivity off (the default), any page the URL file points to is
                // returned. With it on, the page's stored URL must equal urlPath exactly, so a
                // file found through a path differing only in case is rejected.
                if (!caseSensitiveFindByURL || meta.getUrl().equals(urlPath)) {
                    result = meta;
                    populateCustomMeta(result);
                }
            }
        } catch (ParseException e) {
            // No readable URI for this URL, so no page is returned
            log.debug("Could not read a URI from the MetaData file.");
        }
        return result;
    }

    @Override
    public List<PageMeta> findByPageURL(String urlPath)
            throws StorageException {
        // Collect the data roots of all filesystem storages from the storage configuration.
        Configuration storageConfiguration = StorageManagerFactory.getConfiguration();
        List<Configuration> filesystemConfigurations =
                ConfigurationHelper.getConfigurations(storageConfiguration,
                                                      "/Configuration/Global/Storages/Storage[@Type='filesystem']/Root");
        Map<String, File> pubDirs = new HashMap<String, File>();
        for (Configuration filesystemConfig : filesystemConfigurations) {
            try {
                String filesystemPath = filesystemConfig.getAttribute("Path");
                File fileSystemRoot = new File(filesystemPath);
                // Roots are keyed by lowercased path, so one root configured twice with different
                // case is searched only once. A later entry with the same key replaces the earlier
                // one.
                pubDirs.put(filesystemPath.toLowerCase(), fileSystemRoot);
                MetaUtils.getDirectoriesBelowDefaultDataRoot(fileSystemRoot, pubDirs);
            } catch (ConfigurationException e) {
                log.error("Unable to get path for storage configuration", e);
            }
        }

        // we need to add default data root if it is not already there.
        if (isDefault()) {
            // The default storage's own location is keyed the same way, so it replaces a
            // configured root with the same lowercased path rather than being searched twice.
            pubDirs.put(getStorageLocation().toString().toLowerCase(), getStorageLocation());
            MetaUtils.getDirectoriesBelowDefaultDataRoot(getStorageLocation(), pubDirs);
        }

        StringBuffer urlPathMeta = new StringBuffer();
        urlPathMeta.append(URL_META_FOLDER_NAME);
        List<PageMeta> result = new ArrayList<PageMeta>();

        // Iteration follows HashMap order, not configuration order, so the order of the result
        // list is not defined. Each data root adds at most one page.
        for (File pubDataDir : pubDirs.values()) {
            String pubDataDirName = pubDataDir.getAbsolutePath();
            if (!pubDataDirName.endsWith(FileUtils.FILE_SEPARATOR)) {
                pubDataDirName += FileUtils.FILE_SEPARATOR;
            }

            String metaFileName = StringUtils.joinMetaPaths(pubDataDirName, urlPathMeta.toString(), urlPath);
            // Each data root gets the same containment check as the single-publication lookup. A
            // URL path escaping the URL folder skips that root instead of ending the search.
            if (!isWithinFolder(new File(pubDataDirName, urlPathMeta.toString()), metaFileName)) {
                log.debug("The URL path does not point to a location inside the URL metadata folder: " + urlPath);
                continue;
            }

            try {
                TCMURI uri = new TCMURI(MetaUtils.readURIFromFile(metaFileName));
                PageMeta meta = (PageMeta) findByPrimaryKey(uri.getPublicationId(), uri.getItemId());                
                boolean caseSensitiveFindByURL =
                        ConfigurationHelper.getBooleanValue(storageConfiguration,
                                                            ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY,
                                                            false);
                if (meta != null) {
                    if (!caseSensitiveFindByURL || meta.getUrl().equals(urlPath)) {
                        populateCustomMeta(meta); 
                        result.add(meta);
                    }
                }
            } catch (ParseException e) {
                // No readable URI in this data root, skip it
                log.debug("Could not read a URI from the MetaData file.");
            }
        }
        return result;
    }

    /**
     * Both sides are made absolute and normalized before comparing. Path.startsWith compares whole
     * name elements, so "/data/pagemeta/pageurl2/x" is not inside "/data/pagemeta/pageurl". A path
     * string the platform cannot parse counts as outside.
     */
    private static boolean isWithinFolder(File folder, String pathName) {
        try {
            Path base = folder.toPath().toAbsolutePath().normalize();
            Path target = Paths.get(pathName).toAbsolutePath().normalize();
            return target.startsWith(base);
        } catch (InvalidPathException e) {
            return false;
        }
    }

    /**
     * Returns item meta data object if one is found with specified keys, else
     * returns null.
     *
     * @param publicationId publication ID.
     * @param itemId item ID.
     * @return MetaData if found, else null.
     * @throws StorageException when something goes wrong to explain it.
     */
    @Override
    public ItemMeta findByPrimaryKey(int publicationId, int itemId)
            throws StorageException {
        return findByPrimaryKey(publicationId, itemId, supportedFolders, true);
    }

    private ItemMeta findByPrimaryKey(int publicationId, int itemId, List<String> supportedFolderList)
            throws StorageException {
        return findByPrimaryKey(publicationId, itemId, supportedFolderList, true);
    }

    /**
     * With loadMetadata false, custom meta values are not loaded from the custom meta store.
     */
    private ItemMeta findByPrimaryKey(int publicationId, int itemId, List<String> supportedFolderList,
                                      boolean loadMetadata)
            throws StorageException {
        File foundItemFile = getFile(publicationId, itemId, supportedFolderList);
        if (foundItemFile != null) {
            log.debug("Found a metadata file for publicationId / itemId: " + publicationId + " / " + itemId);
            // metadata file found, read it and return it
            ItemMeta foundMeta = readFromFile(foundItemFile, publicationId, loadMetadata);
            if(loadMetadata){
                populateCustomMeta(foundMeta);
            }
            return foundMeta;
        }
        log.debug("No item metadata file was found for publicationId / itemId: " + publicationId + " / "
                + itemId);
        // we failed to find the file
        return null;
    }

    @Override
    public ItemMeta findByPrimaryKey(int publicationId, int itemId, ItemTypeSelector itemMetaType)
            throws StorageException {
        List<String> supportedFolderList = new ArrayList<String>();
        supportedFolderList.add(itemMetaType.getItemLocation());
        return findByPrimaryKey(publicationId, itemId, supportedFolderList);
    }

    /**
     * Interface method implementation which returns the ItemMeta with populated meta value
     * objects. If the loadChildMetaData is set to true then the associated MetaValues will be loaded
     * automatically without relying on separate call.
     * @param publicationId publication to which the item belongs to
     * @param itemId id of the item
     * @param loadChildMetaData indicates whether to load associated MetaValues also.
     * @return ItemMeta object type.
     * @throws StorageException if an error occurs while reading metadata from file system.
     */
    @Override
    public ItemMeta findByPrimaryKey(int publicationId, int itemId, boolean loadChildMetaData)
            throws StorageException {
        ItemMeta itemMeta = findByPrimaryKey(publicationId, itemId, supportedFolders, loadChildMetaData);
        // Without child metadata, both lists are set to empty lists. Callers then see empty lists
        // rather than null or values read from the file.
        if (!loadChildMetaData && (itemMeta != null)) {
            itemMeta.setCustomMetaValues(new ArrayList<CustomMetaValue>());
            itemMeta.setRelatedKeywords(new ArrayList<>());
        }
        return itemMeta;
    }

    /**
     * Interface method implementation which returns the ItemMeta with populated meta value
     * objects. If the loadChildMetaData is set to true then the associated MetaValues will be loaded
     * automatically without relying on separate call.
     * @param publicationId publication to which the item belongs to
     * @param itemId id of the item
     * @param itemMetaType selected item type
     * @param loadChildMetaData indicates whether to load associated MetaValues also.
     * @return ItemMeta object type.
     * @throws StorageException if an error occurs while reading metadata from file system.
     */
    @Override
    public ItemMeta findByPrimaryKey(int publicationId, int itemId, ItemTypeSelector itemMetaType,
                                     boolean loadChildMetaData)
            throws StorageException {
         List<String> supportedFolder = new ArrayList<String>();
        supportedFolder.add(itemMetaType.getItemLocation());
        return findByPrimaryKey(publicationId, itemId, supportedFolder, loadChildMetaData);
    }

    /**
     * Returns the page url of the given page, else null.
     *
     * @param publicationId publication to which the page belongs to
     * @param pageId id of the page
     * @return the page URL, or null if the page is not found.
     */
    @Override
    public String getPageURL(int publicationId, int pageId)
            throws StorageException {
        // Only the URL is needed, so child metadata is not loaded.
        PageMeta foundMeta = (PageMeta) findByPrimaryKey(publicationId, pageId, ItemTypeSelector.PAGE, false);
        if (foundMeta != null) {
            return foundMeta.getUrl();
        }
        return null;
    }

    /**
     * Does nothing for file system storage.
     *
     * @param itemMeta metadata to load
     * @param loadChildMetaData child meta data to load yes/no.
     */
    @Override
    public void loadItemMetaData(ItemMeta itemMeta, boolean loadChildMetaData) {
    }

    /**
     * Removes the item meta data from the file system for the specified publication ID and item ID.
     *
     * @param publicationId Publication to which the item belongs to.
     * @param itemId Id of the item to remove metadata for.
     * @throws StorageException if there are problems during metadata removal.
     */
    @Override
    public void remove(int publicationId, int itemId)
            throws StorageException {
        log.debug("Removing item metadata for publication/item: " + publicationId + " / " + itemId);
        // The full lookup supplies the item type needed to remove the custom meta and, for pages,
        // the stored URL that names the URL file.
        ItemMeta foundItem = findByPrimaryKey(publicationId, itemId);
        if (foundItem != null) {
            log.debug("Item metadata was found, removing");
            String relativePath = getRelativePath(publicationId, itemId, supportedFolders);
            File foundItemFile = new File(getStorageLocation(publicationId), relativePath);
            if (foundItemFile != null && foundItemFile.exists()) {
                log.debug("ItemMeta exists, removing from storage");
                // remove custom meta
                customMetaHome.remove(publicationId, itemId, foundItem.getItemType());
                // remove item meta from file system
                super.remove(publicationId, relativePath);
            }
            // The URL file is removed for any found page, even when the item file has already
            // disappeared.
            if (foundItem instanceof PageMeta) {
                log.debug("removing page url metadata");
                String urlRelativePath = URL_META_FOLDER_NAME + File.separatorChar + ((PageMeta) foundItem).getUrl();
                super.remove(foundItem.getPublicationId(), urlRelativePath);
            }
        } else {
            log.debug("Did not find metadata for publication/item: " + publicationId + " / " + itemId);
        }
    }

    @Override
    public void store(ItemMeta itemMeta)
            throws StorageException {
        // remove possibly existing data
        this.remove(itemMeta.getPublicationId(), itemMeta.getItemId());

        XMLItemReaderWriter itemReaderWriter = XMLItemReaderWriter.getReaderWriter(itemMeta);
        Document itemDocument = itemReaderWriter.getItemDocument(itemMeta);
        // For item 42 this gives "<type location>/42.xml". An older "42_*.xml" file was already
        // deleted by the removal above.
        String relativePath = itemReaderWriter.getLocation() + File.separatorChar + itemMeta.getItemId() + FILE_EXTENSION;

        super.persist(itemDocument, itemMeta.getPublicationId(), relativePath);

        if (itemMeta instanceof PageMeta) {
            writeURLMeta((PageMeta) itemMeta);
        }
      // Custom meta is written last, after the item file and, for pages, the URL file.
      customMetaHome.store(itemMeta.getPublicationId(), itemMeta.getItemId(), itemMeta.getItemType(),
                             MapperFactory.mapCustomMeta(itemMeta.getCustomMetaValues()));
    }

    private void writeURLMeta(PageMeta pageMeta)
            throws StorageException {
        // The page URL becomes a path under pagemeta/pageurl. This is the same layout
        // findByPageURL resolves and remove deletes.
        String relativePath = URL_META_FOLDER_NAME + File.separatorChar + pageMeta.getUrl();
        // 64 is the page item type
        TCMURI uri = new TCMURI(pageMeta.getPublicationId(), pageMeta.getItemId(), 64, pageMeta.getMajorVersion());
        super.persist(uri.toString(), pageMeta.getPublicationId(), relativePath);
    }


    /**
     * Helper method which returns the file which holds the meta information about
     * an item. If several matching files exist in a folder, the first one found is returned.
     *
     * @param publicationId Publication to which the item belongs to.
     * @param itemId Id of the item.
     * @param supportedFolderList list of folders in ItemMeta.
     * @return file holding the item meta data, if exists, null if not found.
     */
    public File getFile(final int publicationId, final int itemId, List<String> supportedFolderList) {
        // Within each folder an exact "<id>.xml" wins over "<id>_*.xml", and the first folder with
        // any match ends the search. For item 42, "42.xml" or "42_v1.xml" match, but "420.xml"
        // does not, because the underscore is required. If several "42_*.xml" files exist,
        // listFiles gives no defined order, so which one is returned is not fixed.
        File rootStorageFolder = getStorageLocation(publicationId);
        log.debug("Looking for itemMeta in storage folder: " + rootStorageFolder.toString());


        for (String supportedFolder : supportedFolderList) {
            log.debug("Checking itemMeta subfolder: " + supportedFolder);

            File storageFolder = new File(rootStorageFolder, supportedFolder);

            // first check for integer based name meta
            File file = new File(storageFolder, itemId + FILE_EXTENSION);
            if (file.exists()) {
                log.debug("There was an itemmeta file found in: " + supportedFolder + " for id: " + itemId);
                return file;
            }

            // otherwise scan the storage folder for files named <itemId>_*.xml
            File[] foundFiles = storageFolder.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return (name.startsWith(itemId + "_") && name.endsWith(FILE_EXTENSION));
                }
            });

            // if there is a metadata file in the storage folder, return it
            if ((foundFiles != null) && (foundFiles.length > 0)) {
                log.debug("Found a template meta file in: " + supportedFolder + " for id: " + itemId);
                return foundFiles[0];
            }
        }        

        log.debug("No itemMeta file found with publicationId/itemId: " + publicationId + " / " + itemId);

        return null;
    }


    /**
     * This repeats getFile's search order so that the relative path names the same file getFile
     * would return. Change both together. Returns null when no file matches.
     */
    protected String getRelativePath(final int publicationId, final int itemId, List<String> supportedFolderList) {
        File rootStorageFolder = getStorageLocation(publicationId);
        log.debug("Looking for itemMeta in storage folder: " + rootStorageFolder.toString());

        for (String supportedFolder : supportedFolderList) {
            log.debug("Checking itemMeta subfolder: " + supportedFolder);

            // first check for integer based name meta
            String relativePath = supportedFolder + File.separatorChar + itemId + FILE_EXTENSION;
            File file = new File(rootStorageFolder, relativePath);
            if (file.exists()) {
                log.debug("There was an itemmeta file found in: " + supportedFolder + " for id: " + itemId);
                return relativePath;
            }

            // otherwise scan the storage folder for files named <itemId>_*.xml
            File storageFolder = new File(rootStorageFolder, supportedFolder);
            File[] foundFiles = storageFolder.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return (name.startsWith(itemId + "_") && name.endsWith(FILE_EXTENSION));
                }
            });

            // if there is a metadata file in the storage folder, return it
            if ((foundFiles != null) && (foundFiles.length > 0)) {
                log.debug("Found a template meta file in: " + supportedFolder + " for id: " + itemId);
                String relativeTemplatePath = supportedFolder + File.separatorChar + foundFiles[0].getName();
                return relativeTemplatePath;
            }
        }

        log.debug("No itemMeta file found with publicationId/itemId: " + publicationId + " / " + itemId);

        return null;
    }

    /**
     * Helper method which reads item metadata from file.
     * @param file metadata file.
     * @param publicationId Publication to which the item belongs to.
     * @param loadMetadata flag indicating whether to load metadata data
     * @return ItemMeta object or null if not found.
     * @throws StorageException when something goes wrong to explain it.
     */
    private ItemMeta readFromFile(File file, int publicationId, boolean loadMetadata) throws StorageException {
        if (file != null) {
            if (file.exists()) {
                try {
                    return XMLItemReaderWriter.readFromFile(getStorageLocation(publicationId), file, publicationId, loadMetadata);
                } catch (SAXException e) {
                   String errorMessage =
                                "Unable to parse the metadata file, corrupt metadata found in file system, file "
                                + file.getAbsolutePath() + " will be removed";
                    log.error(errorMessage);
                    // The unparseable file is deleted before the exception is thrown, so the next
                    // lookup no longer finds it.
                    FileUtils.removeFile(file);
                    throw new StorageException(errorMessage, e);
                }
            } else {
                // A file that vanished between lookup and read is logged and gives null, not an
                // exception.
                log.error("The specified metadata file does not exist: " + file.toString());
            }
        }
        return null;
    }

    @Override
    public void setFullCustomMeta(Item itemMeta) throws StorageException {
        if (itemMeta instanceof FullItemMeta) {
            FullItemMeta fullItemMeta = (FullItemMeta) itemMeta;
            // create an XML document from the custom meta xml saved in the metadata file
            Document document = fullItemMeta.getCustomMetaAsDocument();
            if (document != null) {
                // add the custom meta field type information to the document
                DOMToCustomMetaConvertor.addTypeInfo(
                        document.getDocumentElement(), fullItemMeta.getCustomMetaTypeMap());
                // The processor runs after addTypeInfo, so it works on the document with type
                // information already attached. The convertor then receives the processed
                // document.
                document = processor.process(document);
                // use the convertor to convert the document into a CustomMeta object
                CustomMeta customMeta =
                        DOMToCustomMetaConvertor.getCustomMeta(document, fullItemMeta.getCustomMetaTypeMap());
                // store the custom meta
                fullItemMeta.setInternalCustomMeta(customMeta);
            }
        } else {
            log.debug("Unable to load item custom metadata for: " + itemMeta.getId());
        }
    }

    //-------------------------------- BINARY ITEM META START ------------------------------

   @Override
   public BinaryMeta findBinaryByPrimaryKey(int publicationId, int itemId)
           throws StorageException {
       // Binary meta lives in its own "binarymeta" folder and is found with the same "<id>.xml"
       // then "<id>_*.xml" rules.
       List<String> supportedFolderList = new ArrayList<String>();
       supportedFolderList.add("binarymeta");

       File foundBinaryFile = getFile(publicationId, itemId, supportedFolderList);
       if (foundBinaryFile != null) {
           log.debug("Found a binary metadata file for publicationId / itemId: " + publicationId + " / " + itemId);
           // binary metadata file found, read it and return it
           BinaryMeta foundMeta = readBinaryFromFile(foundBinaryFile, publicationId);
           if (foundMeta != null) {
               // Only the component folder is searched. When no component meta exists, a default
               // one is mapped from the binary meta, so a returned BinaryMeta always carries
               // multimedia meta.
               ComponentMeta componentMeta = (ComponentMeta) findByPrimaryKey(publicationId, itemId,
                                                                              ItemTypeSelector.COMPONENT);
               if (componentMeta == null) {
                   componentMeta = MapperFactory.mapDefaultMultimediaComponentMeta(foundMeta);
               } else {
                   componentMeta.setMultimedia(true);
               }
               foundMeta.setMultimediaMeta(componentMeta);

               return foundMeta;
           }
           return null;
       }
       log.debug("No binary metadata file was found for publicationId / itemId: " + publicationId + " / " +
                 itemId);
       // we failed to find the binary metadata file
       return null;
   }

    @Override
    public BinaryMeta findBinaryByPrimaryKey(int publicationId, int itemId, boolean loadChildMetaData)
            throws StorageException {
        BinaryMeta binaryMeta = findBinaryByPrimaryKey(publicationId, itemId);
        if (!loadChildMetaData && (binaryMeta != null) && binaryMeta.getMultimediaMeta() != null) {
            binaryMeta.getMultimediaMeta().setCustomMetaValues(new ArrayList<CustomMetaValue>());
            binaryMeta.getMultimediaMeta().setRelatedKeywords(new ArrayList<>());
        }
        return binaryMeta;
    }

    @Override
    public void removeBinary(int publicationId, int itemId)
            throws StorageException {
        log.debug("Removing binary metadata for publication/item: " + publicationId + " / " + itemId);
        BinaryMeta foundBinary = findBinaryByPrimaryKey(publicationId, itemId);
        if (foundBinary != null) {
            log.debug("Binary metadata was found, removing");
            List<String> supportedFolderList = new ArrayList<String>();
            supportedFolderList.add("binarymeta");
            String relativePath = getRelativePath(publicationId, itemId, supportedFolderList);
            File foundBinaryFile = new File(getStorageLocation(publicationId), relativePath);
            if (foundBinaryFile != null && foundBinaryFile.exists()) {
                // remove multimedia component meta data
                this.remove(publicationId, itemId);

                log.debug("BinaryMeta exists, removing from storage");
                super.remove(publicationId, relativePath);
            }
        } else {
            log.debug("Did not find binary metadata for publication/item: " + publicationId + " / " + itemId);
        }
    }

    @Override
    public void store(BinaryMeta binaryMeta)
            throws StorageException {
        // The multimedia component meta is resolved before removeBinary runs. removeBinary deletes
        // the component item meta, so reading it afterwards would always fall back to the default
        // mapping.
        if (binaryMeta.getMultimediaMeta() == null) {
            ComponentMeta componentMeta = (ComponentMeta) findByPrimaryKey(binaryMeta.getPublicationId(),
                                                                           binaryMeta.getItemId(),
                                                                           ItemTypeSelector.COMPONENT);
             if (componentMeta == null) {
                 componentMeta = MapperFactory.mapDefaultMultimediaComponentMeta(binaryMeta);
            } else {
                componentMeta.setMultimedia(true);
            }
            binaryMeta.setMultimediaMeta(componentMeta);
        }
        // remove possibly existing data
        this.removeBinary(binaryMeta.getPublicationId(), binaryMeta.getItemId());

        // store multimedia component meta
        this.store(binaryMeta.getMultimediaMeta());

        // store binary meta
        Document itemDocument = XMLBinaryMetaReaderWriter.getBinaryDocument(binaryMeta);
        // Always written as "<id>.xml"; removeBinary has already deleted any older "<id>_*.xml"
        // file.
        String relativePath = "binarymeta" + File.separatorChar + binaryMeta.getItemId() + FILE_EXTENSION;
        super.persist(itemDocument, binaryMeta.getPublicationId(), relativePath);
    }

    /**
     * Helper method which reads binary metadata from file.
     */
    private BinaryMeta readBinaryFromFile(File file, int publicationId)
            throws StorageException {
        if (file != null) {
            if (file.exists()) {
                try {
                    return XMLBinaryMetaReaderWriter.readFromFile(file, publicationId);
                } catch (SAXException e) {
                   String errorMessage =
                                "Unable to parse the metadata file, corrupt metadata found in file system, file "
                                + file.getAbsolutePath() + " will be removed";
                    log.error(errorMessage);
                    FileUtils.removeFile(file);
                    throw new StorageException(errorMessage, e);
                }
            } else {
                log.error("The specified metadata file does not exist: " + file.toString());
            }
        }
        return null;
    }

     //-------------------------------- BINARY ITEM META END ------------------------------
}
