/*
 * Stores and looks up binary variant metadata as XML files under each publication's
 * "binaryvariant" folder, with "binarymeta" as a read-only fallback. Most lookups query the main
 * folder first and try the fallback only when the first search finds nothing; findAll reads both
 * and merges them. An original (no variant id) is stored as <folder>/<itemId>.xml, and every other
 * variant as <folder>/<itemId>/<safeVariantId>.xml. A separate URL index file under "binaryurl"
 * holds the record's URI string, so URL lookups become primary-key reads. All reads pass through
 * readFromFile, which parses with XMLBinaryVariantReader and attaches the item's BinaryMeta, while
 * store writes with XMLBinaryVariantWriter and the base class persist.
 */
package com.telmerex.storage.filesystem.binaryvariant;

import com.telmerex.broker.StorageException;
import com.telmerex.broker.meta.MetaUtils;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationHelper;
import com.telmerex.configuration.ConfigurationItem;
import com.telmerex.storage.BinaryMeta;
import com.telmerex.storage.BinaryVariant;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.BinaryVariantDAO;
import com.telmerex.storage.filesystem.FSBaseDAO;
import com.telmerex.storage.filesystem.FSEntityManager;
import com.telmerex.storage.filesystem.item.FSItemDAO;
import com.telmerex.util.FileExtensionFilter;
import com.telmerex.util.FileUtils;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.io.FileFilter;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FSBinaryVariantDAO extends FSBaseDAO implements BinaryVariantDAO {

    private static final Logger LOG = LoggerFactory.getLogger(FSBinaryVariantDAO.class);

    /**
     * Subfolder holding the URL index files; the scan in findAllVariants skips it because it is
     * not a per-item variant folder.
     */
    private static final String URL_META_FOLDER_NAME = "binaryurl";

    /*The normal location for Binary Variant meta files */
    private static final String BINARY_VARIANT_FOLDER_NAME = "binaryvariant";

    /*Fallback location for the Binary Variant meta data files, searched after
     * the normal location above*/
    private static final String BINARY_VARIANT_COMPATIBILITY_FOLDER_LOCATION = "binarymeta";

    /**
     * Used both to filter folder listings and to build record file names.
     */
    private static final String FILE_EXTENSION = ".xml";

    /**
     * Used only to eager-load the BinaryMeta of each record read, and kept on the same default
     * flag through setDefault.
     */
    private FSItemDAO itemDAO;
    /**
     * Only the first constructor sets this; when it is null, readFromFile skips the
     * removed-in-transaction check.
     */
    private FSEntityManager entityManager;

    public FSBinaryVariantDAO(String storageId, String storageName, File storageLocation, FSEntityManager entityManager) {
        super(storageId, storageName, storageLocation, entityManager);
        this.itemDAO = new FSItemDAO(storageId, storageName, storageLocation);
        this.entityManager = entityManager;
    }

    public FSBinaryVariantDAO(String storageId, String storageName, File storageLocation) {
        super(storageId, storageName, storageLocation);
        this.itemDAO = new FSItemDAO(storageId, storageName, storageLocation);
    }

    /**
     * Propagates the flag to itemDAO so the BinaryMeta lookups made during reads act under the
     * same default setting as this DAO.
     */
    @Override
    public void setDefault(boolean isDefault) {
        super.setDefault(isDefault);
        itemDAO.setDefault(isDefault);
    }

    /**
     * Unlike the other finders, both folders are always read and concatenated, so a record present
     * in both is returned twice; listFiles is not recursive, so only top-level XML files are read
     * and variants in item subfolders are not returned.
     */
    @Override
    public List<BinaryVariant> findAll(int publicationId) throws StorageException {

        List<BinaryVariant> foundMetas = new ArrayList<BinaryVariant>();

        /*First, let's retrieve all the meta data in the "binaryvariant" folder */
        File defaultLocation = new File(getStorageLocation(publicationId), BINARY_VARIANT_FOLDER_NAME);
        List<BinaryVariant> result = getBinaryMetasFromFolder(defaultLocation);
        foundMetas.addAll(result);

        /*Then, get the items from the compatibility folder */
        defaultLocation = new File(getStorageLocation(publicationId), BINARY_VARIANT_COMPATIBILITY_FOLDER_LOCATION);
        result = getBinaryMetasFromFolder(defaultLocation);
        foundMetas.addAll(result);

        return foundMetas;
    }

    /**
     * Falls back to the compatibility folder only when the main folder yields an empty list.
     */
    @Override
    public List<BinaryVariant> findAllVariants(int publicationId, String variantId) throws StorageException {

        List<BinaryVariant> result = findAllVariants(publicationId, variantId, BINARY_VARIANT_FOLDER_NAME);
        if (result.isEmpty()) {
            result = findAllVariants(publicationId, variantId, BINARY_VARIANT_COMPATIBILITY_FOLDER_LOCATION);
        }
        return result;
    }

    private List<BinaryVariant> findAllVariants(int publicationId, String variantId, String sourceFolder) throws StorageException {
        List<BinaryVariant> retrieved = new ArrayList<BinaryVariant>();
        // An empty or null variant id returns an empty list without touching the disk.
        if (!StringUtils.isEmpty(variantId)) {

            File defaultLocation = new File(getFolder(publicationId, sourceFolder), sourceFolder);
            // each binary's variants live in a subfolder; the url meta folder is not one of them
            File[] files = defaultLocation.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isDirectory() && !pathname.getName().equals(URL_META_FOLDER_NAME);
                }
            });

            // For example variant id "Thumb:Small" gives file name "thumb$small.xml", which is
            // then looked for in every item folder.
            String variantFilename = getFilenameSafeVariantId(variantId) + FILE_EXTENSION;

            // listFiles returns null when the folder does not exist or cannot be read, which is
            // treated as no variants.
            if (files != null) {
                for (File file : files) {
                    File fileToRead = new File(file, variantFilename);
                    if (fileToRead.exists() && fileToRead.isFile()) {
                        BinaryVariant current = readFromFile(fileToRead);
                        if (current != null) {
                            retrieved.add(current);
                        }
                    }
                }
            }
        }
        return retrieved;
    }

    @Override
    public BinaryVariant findByPrimaryKey(int publicationId, int itemId, String variantId) throws StorageException {

        // The same constant second argument is used for every TCDURI built in these files, so
        // keys, file paths and stored URIs agree.
        TCDURI uri = new TCDURI(publicationId, 481036337168L, itemId, variantId);
        BinaryVariant result = findByPrimaryKey(uri, BINARY_VARIANT_FOLDER_NAME);
        if (result == null) {
            result = findByPrimaryKey(uri, BINARY_VARIANT_COMPATIBILITY_FOLDER_LOCATION);
        }
        return result;
    }

    @Override
    public List<BinaryVariant> findByPrimaryKey(int publicationId, int itemId) throws StorageException {

        List<BinaryVariant> result = findByPrimaryKeyInSourceFolder(publicationId, itemId, BINARY_VARIANT_FOLDER_NAME);

        if (result.isEmpty()) {
            result = findByPrimaryKeyInSourceFolder(publicationId, itemId, BINARY_VARIANT_COMPATIBILITY_FOLDER_LOCATION);
        }

        return result;
    }

    /**
     * Returns the variants found in the item's subfolder followed by the original, if it exists,
     * as the last element.
     */
    private List<BinaryVariant> findByPrimaryKeyInSourceFolder(int publicationId, int itemId, String sourceFolder) throws StorageException {

        TCDURI uri = new TCDURI(publicationId, 481036337168L, itemId);
        // For item 12 and the main folder this is <folder>/binaryvariant/12, the folder that
        // getFile uses for every non-original variant.
        File variantsFolder =
                new File(getFolder(uri.getPublicationId(), sourceFolder), sourceFolder + "/" + String.valueOf(uri.getItemId()));
        List<BinaryVariant> result = getBinaryMetasFromFolder(variantsFolder);

        /*BinaryVariant has a convention where the default variant is located in the root folder and
        * all the other variants in a subfolder with the same name of the binary id*/
        BinaryVariant original =
                findByPrimaryKey(new TCDURI(uri.getPublicationId(), uri.getItemType(), uri.getItemId()), sourceFolder);
        if (original != null) {
            result.add(original);
        }

        return result;
    }

    @Override
    public List<BinaryVariant> findByURL(String urlPath) throws StorageException {

        List<BinaryVariant> result = findByURL(urlPath, BINARY_VARIANT_FOLDER_NAME);
        //Only if the main search doesn't find anything in the binaryvariant folder, it should be performed in binarymeta folder
        if (result.isEmpty()) {
            result = findByURL(urlPath, BINARY_VARIANT_COMPATIBILITY_FOLDER_LOCATION);
        }

        return result;
    }

    private List<BinaryVariant> findByURL(String urlPath, String sourceFolder) throws StorageException {
        List<BinaryVariant> result = new ArrayList<BinaryVariant>();
        Map<String, File> pubDirs = new HashMap<String, File>();

        // Falls back to a "/data/" child of the root location when the root location is null.
        File defaultRootDataLocation = getStorageLocation();
        File defaultDataRoot;
        if (defaultRootDataLocation != null) {
            defaultDataRoot = defaultRootDataLocation;
        } else {
            defaultDataRoot = new File(getStorageLocation(), "/data/");
        }

        // Fills pubDirs with the directories found below the data root; only the map's values are
        // used below.
        MetaUtils.getDirectoriesBelowDefaultDataRoot(defaultDataRoot, pubDirs);
        StringBuilder urlPathMeta = new StringBuilder();
        urlPathMeta.append(sourceFolder);
        urlPathMeta.append(FileUtils.FILE_SEPARATOR);
        urlPathMeta.append(URL_META_FOLDER_NAME);

        // For each directory the index file path is <dir>/<sourceFolder>/binaryurl/<urlPath>, and
        // the URI it holds is resolved against the same source folder.
        for (File pubDataDir : pubDirs.values()) {
            String metaFileName =
                    StringUtils.joinMetaPaths(pubDataDir.getAbsolutePath(), urlPathMeta.toString(), urlPath);
            BinaryVariant meta = findByMetaFile(metaFileName, sourceFolder);
            // The configuration is read again for each directory, and the flag defaults to false
            // when the item is not set.
            Configuration storageConfiguration = StorageManagerFactory.getConfiguration();
            boolean caseSensitiveFindByURL =
                    ConfigurationHelper.getBooleanValue(storageConfiguration, ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY,
                            false);
            // With case-sensitive lookup enabled, a record is kept only when its stored URL equals
            // urlPath exactly; otherwise any record the index file leads to is kept.
            if (meta != null && (!caseSensitiveFindByURL || meta.getUrl().equals(urlPath))) {
                result.add(meta);
            }
        }

        return result;
    }

    @Override
    public BinaryVariant findByURL(int publicationId, String urlPath) throws StorageException {
        BinaryVariant result = findByURL(publicationId, urlPath, BINARY_VARIANT_FOLDER_NAME);
        if (result == null) {
            result = findByURL(publicationId, urlPath, BINARY_VARIANT_COMPATIBILITY_FOLDER_LOCATION);
        }
        return result;
    }

    private BinaryVariant findByURL(int publicationId, String urlPath, String sourceFolder) throws StorageException {
        BinaryVariant result = null;

        // Single-publication variant: the index file is <publication
        // location>/<sourceFolder>/binaryurl/<urlPath>, with the same case-sensitivity rule as the
        // cross-publication search.
        String dataPath = getDataFolderName(publicationId, sourceFolder);
        String fullPathName = StringUtils.joinMetaPaths(dataPath, URL_META_FOLDER_NAME, urlPath);
        BinaryVariant meta = findByMetaFile(fullPathName, sourceFolder);
        Configuration storageConfiguration = StorageManagerFactory.getConfiguration();
        boolean caseSensitiveFindByURL =
                ConfigurationHelper.getBooleanValue(storageConfiguration, ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY, false);
        if (meta != null && (!caseSensitiveFindByURL || meta.getUrl().equals(urlPath))) {
            result = meta;
        }
        return result;
    }

    /**
     * Removes only from the main folder; records that exist only in the compatibility folder are
     * read but never removed here.
     */
    @Override
    public void remove(int publicationId, int itemId, String variantId) throws StorageException {
        TCDURI uri = new TCDURI(publicationId, 481036337168L, itemId, variantId);

        File binaryMetaFile = getFile(uri, BINARY_VARIANT_FOLDER_NAME);
        // The record is read before deletion because its URL is needed to locate the matching URL
        // index file.
        BinaryVariant meta = readFromFile(binaryMetaFile);
        if (meta != null) {
            // The index path comes from getMetaFileName, so it matches the path store wrote for
            // the same URL.
            String urlFileName = getMetaFileName(meta.getBinaryVariantId().getPublicationId(), URL_META_FOLDER_NAME, meta.getUrl());
            File urlFile = FileUtils.getFileResource(urlFileName);
            super.remove(publicationId, getRelativePath(publicationId, urlFile));
        }
        // The record file is removed even when it could not be read, for example when it is
        // missing.
        super.remove(publicationId, getRelativePath(publicationId, binaryMetaFile));

        // Only variants live in a per-item subfolder, so only they can leave an empty folder
        // behind; that folder and the publication location are passed to
        // FileUtils.removeEmptyFolders.
        if (StringUtils.isNotEmpty(uri.getVariantId())) {
            FileUtils.removeEmptyFolders(super.getStorageLocation(uri.getPublicationId()), binaryMetaFile.getParentFile());
        }
    }

    /**
     * Persists the given object
     *
     * @param binaryVariant A BinaryVariant object to persist
     * @throws StorageException in case of storage errors
     */
    @Override
    public void store(BinaryVariant binaryVariant) throws StorageException {

        // Builds the key from the variant's primary key; store always writes to the main folder,
        // never to the compatibility folder.
        TCDURI tcduri = new TCDURI(binaryVariant.getBinaryVariantId().getPublicationId(), 481036337168L,
                binaryVariant.getBinaryVariantId().getBinaryId(), binaryVariant.getBinaryVariantId().getVariantId());

        int publicationId = tcduri.getPublicationId();
        File file = getFile(tcduri, BINARY_VARIANT_FOLDER_NAME);
        // The record is persisted first, then the URL index file whose content is the URI string
        // that findByMetaFile later parses back into a key.
        Document d = XMLBinaryVariantWriter.getAsDocument(binaryVariant);
        super.persist(d, publicationId, getRelativePath(publicationId, file));

        String fileName = getMetaFileName(publicationId, URL_META_FOLDER_NAME, binaryVariant.getUrl());
        super.persist(tcduri.toString(), publicationId, getRelativePath(publicationId, fileName));
    }

    /**
     * Converts absolute paths to the publication-relative form the base persist and remove methods
     * take.
     */
    private String getRelativePath(int publicationId, File file) {
        return getRelativePath(publicationId, file.getAbsolutePath());
    }

    private String getRelativePath(int publicationId, String absolutePath) {
        // For example location "/s/pub5" and path "/s/pub5/binaryvariant/12.xml" give
        // "/binaryvariant/12.xml"; String.replace removes every occurrence of the location text.
        return absolutePath.replace(getStorageLocation(publicationId).getAbsolutePath(), "");
    }

    /**
     * Retrieves the BinaryVariant using the supplied uri. The uri
     * may have no variant id.
     *
     * @param uri              The Finder location for this Binary
     * @param sourceFolderName The folder where we will look for the files: will either be binaryvariant or the compatibility
     *                         folder (binarymeta)
     * @return A BinaryVariant if found, null otherwise
     * @throws com.telmerex.broker.StorageException
     *          in case of read errors
     */
    private BinaryVariant findByPrimaryKey(TCDURI uri, String sourceFolderName) throws StorageException {
        // Returns null when the file is absent or removed in the current transaction; see
        // readFromFile.
        File file = getFile(uri, sourceFolderName);
        return readFromFile(file);
    }

    /**
     * For publication location L, item 12 and variant "Thumb:Small" the result is
     * L/binaryvariant/12/thumb$small.xml; without a variant id it is L/binaryvariant/12.xml.
     */
    public File getFile(TCDURI uri, String sourceFolder) {
        File storage = getFolder(uri.getPublicationId(), sourceFolder);
        File xmlFolder = new File(storage, sourceFolder);

        File file;

        // A null or empty variant id selects the original, which lives directly in the source
        // folder.
        if (StringUtils.isEmpty(uri.getVariantId())) {
            // This is the original so the variant id is not needed
            file = new File(xmlFolder, uri.getItemId() + FILE_EXTENSION);
        } else {
            /*Variants are placed in their own folder named after the binary id,
            * inside of the source folder. */
            file =
                    new File(new File(xmlFolder, String.valueOf(uri.getItemId())), getFilenameSafeVariantId(uri.getVariantId()) +
                            FILE_EXTENSION);
        }
        return file;
    }

    /**
     * Lower-cases the id and replaces each ':' with '$', so ids differing only in case map to the
     * same file.
     */
    private static String getFilenameSafeVariantId(String variantId) {
        return variantId.toLowerCase().replace(':', '$');
    }

    /**
     * Always based on the main folder regardless of where the record was read from, so store and
     * remove agree on the index location.
     */
    private String getMetaFileName(int publicationId, String metaDataFolder, String pageURL) throws StorageException {
        String dataFolder = getDataFolderName(publicationId, BINARY_VARIANT_FOLDER_NAME);
        return StringUtils.joinMetaPaths(dataFolder, metaDataFolder, pageURL);
    }

    protected String getDataFolderName(int publicationId, String sourceFolder) {
        File dataFolder = new File(super.getStorageLocation(publicationId), sourceFolder);
        return dataFolder.getAbsolutePath();
    }

    /**
     * Returns null when the file is null, does not exist, or was marked removed by the entity
     * manager in the current transaction.
     */
    private BinaryVariant readFromFile(File file) throws StorageException {
        boolean removedInTransaction = false;
        if (entityManager != null) {
            removedInTransaction = entityManager.isRemoved(file);
        }
        // The file is parsed only after these checks, so a removal pending in the transaction
        // hides a file still on disk.
        if (file != null && file.exists() && !removedInTransaction) {
            try {
                BinaryVariant binaryVariant = XMLBinaryVariantReader.readFromFile(file);
                if (binaryVariant != null) {
                    // try eager fetch BinaryMeta
                    try {
                        // A failed BinaryMeta lookup is logged and the variant is still returned
                        // without it.
                        BinaryMeta binaryMeta =
                                itemDAO.findBinaryByPrimaryKey(binaryVariant.getBinaryVariantId().getPublicationId(),
                                        binaryVariant.getBinaryVariantId().getBinaryId());
                        binaryVariant.setBinaryMeta(binaryMeta);
                        // A type stored in the record wins; the binary's type is used only when
                        // the record has none.
                        if (binaryVariant.getBinaryType() == null) {
                            binaryVariant.setBinaryType(binaryMeta.getBinaryType());
                        }
                    } catch (StorageException e) {
                        LOG.error("Unable to eager fetch binary meta.", e);
                    }
                }
                return binaryVariant;
            } catch (SAXException e) {
                // A file that cannot be parsed is deleted from disk before the exception is
                // thrown, so a later read of the same key finds nothing instead of failing again.
                String errorMessage =
                        "Corrupt binary meta data found on on file system, file " + file.getAbsolutePath() + " will be removed";
                LOG.error(errorMessage, e);
                FileUtils.removeFile(file);
                throw new StorageException(errorMessage, e);
            }
        }
        return null;
    }

    /**
     * Reads every .xml entry directly in the folder, skipping those readFromFile returns null for,
     * and returns a mutable list that callers append to.
     */
    private List<BinaryVariant> getBinaryMetasFromFolder(File sourceFolder) throws StorageException {
        List<BinaryVariant> retrieved = new ArrayList<BinaryVariant>();

        // A missing folder makes listFiles return null, which yields an empty list.
        File[] files = sourceFolder.listFiles(new FileExtensionFilter(FILE_EXTENSION));

        if (files != null) {
            for (File file : files) {
                BinaryVariant current = readFromFile(file);
                if (current != null) {
                    retrieved.add(current);
                }
            }
        }

        return retrieved;
    }

    /**
     * Returns the publication's storage location when it is set; otherwise the root location
     * joined with sourceFolder, or null when both are unset.
     */
    public File getFolder(int publicationId, String sourceFolder) {

        File folder = getStorageLocation(publicationId);

        if (folder != null) {
            return folder;
        } else {
            File defaultRootLocation = getStorageLocation();
            if (defaultRootLocation != null) {
                return new File(defaultRootLocation, sourceFolder);
            }
        }

        return null;
    }

    /**
     * Reads the URI string stored in a URL index file and resolves it to a record in the given
     * source folder.
     */
    private BinaryVariant findByMetaFile(String metafilePath, String sourceFolder) throws StorageException {
        BinaryVariant result = null;

        String uri = MetaUtils.readURIFromFile(metafilePath);

        try {
            // A string that TCDURI cannot parse is logged at debug level and gives null rather
            // than an exception.
            result = findByPrimaryKey(new TCDURI(uri), sourceFolder);
        } catch (ParseException e) {
            LOG.debug("Couldn't get a TCDURI from the metadata file " + metafilePath + ", returning null");
        }

        return result;
    }
}
