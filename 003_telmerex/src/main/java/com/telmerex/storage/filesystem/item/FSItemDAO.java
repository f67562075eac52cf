/*
 * Keeps item metadata for pages, components, templates and keywords, plus binary metadata, as XML
 * files under each publication's storage folder. A lookup by id walks a list of type subfolders
 * and takes the first `<id>.xml` or `<id>_*.xml` it finds. The file is read through
 * XMLItemReaderWriter, and FSCustomMetaHome then fills in the custom meta values unless the reader
 * already set them. Each stored page also gets a URL index file under pagemeta/pageurl that holds
 * its URI, and the URL lookups read that file back to resolve the page by id. Storing always
 * removes the old record first. setFullCustomMeta depends on the processor that setDefault
 * creates.
 */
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
import com.telmerex.storage.filesystem.FileUtils;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.util.StringUtils;
import com.telmerex.util.TCMURI;

import java.io.File;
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
 * Item DAO over plain files. Its state is a fixed folder search order, a custom meta store rooted
 * at the same storage location, and a DOM processor that exists only after setDefault.
 */
public class FSItemDAO extends FSBaseDAO implements ItemDAO {

	private static final Logger LOG = LoggerFactory.getLogger(FSItemDAO.class);
	/**
	 * Search order is component, template, page, keyword, so an id with files in two folders
	 * resolves to the component folder first.
	 */
	private List<String> supportedFolders = new ArrayList<>();
	private static final String FILE_EXTENSION = ".xml";
	private static final String DEFAULT_FOLDER_NAME = "pagemeta";
	/**
	 * Relative to a publication's storage location. The path below it is the page URL itself, so
	 * `/a/b.html` maps to `pagemeta/pageurl/a/b.html`.
	 */
	private static final String URL_META_FOLDER_NAME = "pagemeta/pageurl";
	/**
	 * Built from the same storage id, type and location as this DAO, so custom meta files sit
	 * beside the item files.
	 */
	private FSCustomMetaHome customMetaHome;
	/**
	 * Stays null until setDefault runs.
	 */
	protected CustomMetaProcessor processor;

	public FSItemDAO(String storageId, String storageType, File storageLocation,
			FSEntityManager entityManager) {

		super(storageId, storageType, storageLocation, entityManager);
		// Both constructors build the custom meta store and the folder list the same way and
		// differ only in whether an entity manager is passed on.
		this.customMetaHome = new FSCustomMetaHome(storageId, storageType, storageLocation, entityManager);
		initSupportedFolders();
	}

	public FSItemDAO(String storageId, String storageType, File storageLocation) {

		super(storageId, storageType, storageLocation);
		this.customMetaHome = new FSCustomMetaHome(storageId, storageType, storageLocation);
		initSupportedFolders();
	}

	private void initSupportedFolders() {
		supportedFolders.add(ItemTypeSelector.COMPONENT.getItemLocation());
		supportedFolders.add(ItemTypeSelector.TEMPLATE.getItemLocation());
		supportedFolders.add(ItemTypeSelector.PAGE.getItemLocation());
		supportedFolders.add(ItemTypeSelector.KEYWORD.getItemLocation());
	}

	/**
	 * Passes the default flag on to the custom meta store so the two agree. Each call also
	 * replaces the processor used by setFullCustomMeta.
	 */
	@Override
	public void setDefault(boolean isDefault) {
		super.setDefault(isDefault);
		this.customMetaHome.setDefault(isDefault);
		this.processor = new FlatteningCustomMetaEmbeddedFieldsProcessor();
	}


	/**
	 * Loads custom meta only when the values are null or empty, so values the XML reader already
	 * set are kept. A null item is ignored. The lookup key is publication, item id and item type.
	 */
	private void populateCustomMeta(ItemMeta itemMeta) throws StorageException {
		if (itemMeta != null &&  (itemMeta.getCustomMetaValues() == null || itemMeta.getCustomMetaValues().isEmpty())) {

			List<CustomMetaValue> values =
					customMetaHome.findByPrimaryKey(itemMeta.getPublicationId(),
							itemMeta.getItemId(), itemMeta.getItemType());
			itemMeta.setCustomMetaValues(values);
		}
	}
	

	/**
	 * Maps each of the four selectors to its folder under the publication's location. Any other
	 * selector gives null.
	 */
	private File getItemFolder(int publicationId, ItemTypeSelector itemSelector) throws StorageException {
		File itemFolder;
		switch (itemSelector) {
			case PAGE:
				itemFolder = new File(
						getStorageLocation(publicationId),
						ItemTypeSelector.PAGE.getItemLocation());
				break;
			case KEYWORD:
				itemFolder = new File(
						getStorageLocation(publicationId),
						ItemTypeSelector.KEYWORD.getItemLocation());
				break;
			case TEMPLATE:
				itemFolder = new File(
						getStorageLocation(publicationId),
						ItemTypeSelector.TEMPLATE.getItemLocation());
				break;
			case COMPONENT:
				itemFolder = new File(
						getStorageLocation(publicationId),
						ItemTypeSelector.COMPONENT.getItemLocation());
				break;
			default:
				itemFolder = null;
				break;
		}

		return itemFolder;
	}

	/**
	 * Lists only `.xml` files directly inside the type folder, without recursing. A missing folder
	 * makes listFiles return null, which gives an empty list. Each file is read with metadata
	 * loading on and then gets its custom meta.
	 */
	@Override
	public List<ItemMeta> findAll(int publicationId,
								  ItemTypeSelector itemSelector)
			throws StorageException {
		File itemFolder = getItemFolder(publicationId, itemSelector);
		LOG.debug("Looking for all item metadata for publication/type {} / {} in folder: {}.",
				publicationId, itemSelector, itemFolder.toString());
		File[] foundFiles = itemFolder.listFiles((File pathname) -> pathname.getAbsolutePath().endsWith(FILE_EXTENSION));
		List<ItemMeta> foundMetas = new ArrayList<>();
		if(foundFiles != null) {
			for(File foundFile : foundFiles) {
				LOG.debug("Found the following metadata file: " + foundFile.toString());
				ItemMeta foundMeta = readFromFile(foundFile, publicationId, true);
				this.populateCustomMeta(foundMeta);
				foundMetas.add(foundMeta);
			}
		}
		return foundMetas;
	}

	/**
	 * Reads the URL index file for this publication and builds a URI from its content. It then
	 * loads the page by that URI's own publication and item id, which need not equal
	 * publicationId.
	 */
	@Override
	public PageMeta findByPageURL(int publicationId, String urlPath) throws StorageException {
		PageMeta result = null;

		String dataPath = getStorageLocation(publicationId).toString();
		String fullPathName = StringUtils.joinMetaPaths(dataPath, URL_META_FOLDER_NAME, urlPath);

		try {
			// An index file whose content does not parse as a URI is only logged, and the method
			// returns null.
			TCMURI uri = new TCMURI(MetaUtils.readURIFromFile(fullPathName));
			// Searches all four supported folders, and the cast expects the id to resolve to a
			// PageMeta.
			PageMeta meta = (PageMeta) findByPrimaryKey(uri.getPublicationId(), uri.getItemId());
			Configuration storageConfiguration = StorageManagerFactory.getConfiguration();
			boolean caseSensitiveFindByURL = ConfigurationHelper.getBooleanValue(
					storageConfiguration,
					ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY, false);
			// With case sensitivity off (the default), any page the index file resolves to is
			// accepted. With it on, the stored URL must equal urlPath exactly; for example
			// `/A.html` does not match `/a.html`.
			if (meta != null && (!caseSensitiveFindByURL || meta.getUrl().equals(urlPath))) {
				result = meta;
				populateCustomMeta(result);
			}
		} catch (ParseException e) {
			LOG.debug("Could not read a URI from the MetaData file.");
		}

		return result;

	}

	/**
	 * Looks up the URL under every filesystem storage root in the configuration, plus this
	 * storage's own location when it is the default. It returns every matching page, one per root
	 * at most.
	 */
	@Override
	public List<PageMeta> findByPageURL(String urlPath) throws StorageException {

		Configuration storageConfiguration = StorageManagerFactory.getConfiguration();
		List<Configuration> filesystemConfigurations = ConfigurationHelper.getConfigurations(
				storageConfiguration, "/Configuration/Global/Storages/Storage[@Type='filesystem']/Root");

		Map<String, File> pubDirs = new HashMap<>();
		for (Configuration filesystemConfig : filesystemConfigurations) {
			try {
				String filesystemPath = filesystemConfig.getAttribute("Path");
				File fileSystemRoot = new File(filesystemPath);
				// Keyed by the lower-cased path, so roots that differ only in case, such as
				// `/Data` and `/data`, count once and a later one replaces the earlier.
				pubDirs.put(filesystemPath.toLowerCase(), fileSystemRoot);


				// file system storage may be configured with the default data root
				// as an ancestor of the other data roots. Exclude the data root subfolders
				MetaUtils.getDirectoriesBelowDefaultDataRoot(fileSystemRoot, pubDirs);
			} catch (ConfigurationException e) {
				LOG.error("Unable to get path for storage configuration", e);
			}
		}

		// A default storage adds its own location and drops its subfolders the same way the
		// configured roots do.
		if (isDefault()) {
			pubDirs.put(getStorageLocation().toString().toLowerCase(), getStorageLocation());

			// file system storage may be configured with the default data root
			// as an ancestor of the other data roots. Exclude the data root subfolders
			MetaUtils.getDirectoriesBelowDefaultDataRoot(getStorageLocation(), pubDirs);
		}

		StringBuilder urlPathMeta = new StringBuilder();
		urlPathMeta.append(URL_META_FOLDER_NAME);

		List<PageMeta> result = new ArrayList<>();
		// Results follow HashMap iteration order, not configuration order.
		for (File pubDataDir : pubDirs.values()) {

			String pubDataDirName = pubDataDir.getAbsolutePath();

			// Adds a trailing separator before joining with the URL folder and path.
			if (!pubDataDirName.endsWith(File.separator)) {
				pubDataDirName += File.separator;
			}

			String metaFileName = StringUtils
					.joinMetaPaths(pubDataDirName, urlPathMeta.toString(), urlPath);
			try {
				TCMURI uri = new TCMURI(MetaUtils.readURIFromFile(metaFileName));
				PageMeta meta = (PageMeta) findByPrimaryKey(uri.getPublicationId(), uri.getItemId());
				// The same setting as in the single-publication lookup. An accepted page gets its
				// custom meta before it is added.
				boolean caseSensitiveFindByURL = ConfigurationHelper.getBooleanValue(
						storageConfiguration,
						ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY, false);
				if (meta != null && (!caseSensitiveFindByURL || meta.getUrl().equals(urlPath))) {
					populateCustomMeta(meta);
					result.add(meta);
				}
			} catch (ParseException e) {
				LOG.debug("Could not read a URI from the MetaData file.");
			}
		}
		return result;
	}

	/**
	 * Searches all supported folders with full metadata loading.
	 */
	@Override
	public ItemMeta findByPrimaryKey(int publicationId, int itemId) throws StorageException {
		return findByPrimaryKey(publicationId, itemId, supportedFolders, true);
	}

	private ItemMeta findByPrimaryKey(int publicationId, int itemId, List<String> supportedFolderList) throws StorageException {
		return findByPrimaryKey(publicationId, itemId, supportedFolderList, true);
	}

	/**
	 * Shared lookup. getFile picks the file, then readFromFile parses it, then custom meta is
	 * added only when loadMetadata is true. Returns null if no folder has a matching file.
	 */
	private ItemMeta findByPrimaryKey(int publicationId, int itemId, List<String> supportedFolderList, boolean loadMetadata) throws StorageException {
		File foundItemFile = getFile(publicationId, itemId, supportedFolderList);
		if(foundItemFile != null) {
			LOG.debug("Found a metadata file for namespaceId / publicationId / itemId: " + getNamespaceId() + publicationId + " / " + itemId);
			ItemMeta foundMeta = readFromFile(foundItemFile, publicationId, loadMetadata);
			if(loadMetadata) {
				this.populateCustomMeta(foundMeta);
			}
			return foundMeta;
		}
		LOG.debug("No item metadata file was found for namespaceId / publicationId / itemId: " + getNamespaceId() + publicationId + " / " + itemId);
		return null;
	}

	/**
	 * Limits the search to the one folder that belongs to the given type.
	 */
	@Override
	public ItemMeta findByPrimaryKey(int publicationId, int itemId, ItemTypeSelector itemMetaType) throws StorageException {
		List<String> supportedFolderList = new ArrayList<>();
		supportedFolderList.add(itemMetaType.getItemLocation());

		return findByPrimaryKey(publicationId, itemId, supportedFolderList);
	}

	/**
	 * When child metadata is not wanted, custom meta and related keywords are set to empty lists,
	 * so callers get empty lists rather than nulls.
	 */
	@Override
	public ItemMeta findByPrimaryKey(int publicationId, int itemId, boolean loadChildMetaData)
			throws StorageException {
		ItemMeta itemMeta =  findByPrimaryKey(publicationId, itemId, supportedFolders, loadChildMetaData);
		if (!loadChildMetaData && itemMeta != null) {
			itemMeta.setCustomMetaValues(new ArrayList<CustomMetaValue>());
			itemMeta.setRelatedKeywords(new ArrayList<>());

		}
		return itemMeta;
	}

	/**
	 * Single-folder search with the flag passed through. Unlike the three-argument form, it does
	 * not replace the lists with empty ones.
	 */
	@Override
	public ItemMeta findByPrimaryKey(int publicationId, int itemId,
									 ItemTypeSelector itemMetaType, boolean loadChildMetadata)
			throws StorageException {
		List<String> supportedFolder = new ArrayList<>();
		supportedFolder.add(itemMetaType.getItemLocation());

		return findByPrimaryKey(publicationId, itemId, supportedFolder, loadChildMetadata);
	}

	/**
	 * Searches only the page folder, without child metadata. Returns null when the page has no
	 * file.
	 */
	@Override
	public String getPageURL(int publicationId, int pageId) throws StorageException {
		PageMeta foundMeta = (PageMeta)findByPrimaryKey(publicationId, pageId, ItemTypeSelector.PAGE, false);
		if(foundMeta != null) {
			return foundMeta.getUrl();
		}

		return null;
	}

	@Override
	public void loadItemMetaData(ItemMeta itemMeta, boolean loadChildMetaData) {
	}

	/**
	 * Loads the item first so its type and page URL are known. It then resolves the relative path
	 * again, deletes the custom meta before the item file, and for pages deletes the URL index
	 * file as well.
	 */
	@Override
	public void remove(int publicationId, int itemId) throws StorageException {
		LOG.debug("Removing item metadata for publication/item: {} / {}", publicationId, itemId);
		ItemMeta foundItem = findByPrimaryKey(publicationId, itemId);
		if(foundItem != null) {
			LOG.debug("Item metadata was found, removing");
			String relativePath = getRelativePath(publicationId, itemId, supportedFolders);
			File foundItemFile = new File(getStorageLocation(publicationId), relativePath);
			if(foundItemFile.exists()) {
				LOG.debug("ItemMeta exists, removing from storage");
				this.customMetaHome.remove(publicationId, itemId, foundItem.getItemType());
				super.remove(publicationId, relativePath);
			}
			// The URL index is removed whether or not the item file was still on disk.
			if(foundItem instanceof PageMeta) {
				LOG.debug("removing page url metadata");
				String urlRelativePath = URL_META_FOLDER_NAME + File.separatorChar + ((PageMeta)foundItem).getUrl();
				super.remove(foundItem.getPublicationId(), urlRelativePath);
			}
		}
		else {
			LOG.debug("Did not find metadata for namespace/publication/item: {} / {} / {}.", publicationId, itemId);
		}
	}

	/**
	 * Delegates to the two-argument remove, which searches every supported folder whatever type is
	 * given.
	 */
	@Override
	public void remove(int publicationId, int itemId, ItemTypeSelector itemMetaType)
			throws StorageException {
		remove(publicationId, itemId);
	}

	/**
	 * Removes the old record before writing. If a page's URL changes from `/a.html` to `/b.html`,
	 * remove finds the old meta and deletes the index at `/a.html`, and writeURLMeta then creates
	 * the one at `/b.html`.
	 */
	@Override
	public void store(ItemMeta itemMeta) throws StorageException {

		remove(itemMeta.getPublicationId(), itemMeta.getItemId());

		// The reader/writer is chosen by the meta's type and supplies the folder, and the file is
		// named `<itemId>.xml`.
		XMLItemReaderWriter itemReaderWriter = XMLItemReaderWriter.getReaderWriter(itemMeta);
		Document itemDocument = itemReaderWriter.getItemDocument(itemMeta);
		String relativePath = itemReaderWriter.getLocation() + File.separatorChar + itemMeta.getItemId() + FILE_EXTENSION;
		super.persist(itemDocument, itemMeta.getPublicationId(), relativePath);

		if(itemMeta instanceof PageMeta) {
			writeURLMeta((PageMeta)itemMeta);
		}

		// Custom meta is written last, after being mapped to the custom meta store's form.
		customMetaHome.store(itemMeta.getNamespaceId(), itemMeta.getPublicationId(),
				itemMeta.getItemId(), itemMeta.getItemType(), MapperFactory.mapCustomMeta(itemMeta.getCustomMetaValues()));
	}

	/**
	 * The index file's content is the page URI's string form, built from publication, item id and
	 * major version.
	 */
	private void writeURLMeta(PageMeta pageMeta) throws StorageException {
		String relativePath = URL_META_FOLDER_NAME + File.separatorChar + pageMeta.getUrl();
		// 64 is the page item type
		TCMURI uri = new TCMURI(pageMeta.getPublicationId(), pageMeta.getItemId(), 64, pageMeta.getMajorVersion());
		super.persist(uri.toString(), pageMeta.getPublicationId(), relativePath);
	}

	/**
	 * For each folder in order, it checks for exactly `<id>.xml` first, then for any `<id>_*.xml`.
	 * For id 12 both `12.xml` and `12_34.xml` match, but `123.xml` does not. When several prefixed
	 * files exist, the first in listFiles order is returned, and that order is not specified.
	 * Returns null when nothing matches.
	 */
	public File getFile(int publicationId, int itemId, List<String> supportedFolderList) throws StorageException {
		File rootStorageFolder = getStorageLocation(publicationId);
		LOG.debug("Looking for itemMeta in storage folder: " + rootStorageFolder.toString());


		for(String supportedFolder : supportedFolderList ) {
			LOG.debug("Checking itemMeta subfolder: " + supportedFolder);
			File storageFolder = new File(rootStorageFolder, supportedFolder);
			File file = new File(storageFolder, itemId + ".xml");
			if(file.exists()) {
				LOG.debug("There was an itemmeta file found in: " + supportedFolder + " for id: " + itemId);
				return file;
			} else {
				File[] foundFiles = storageFolder.listFiles((dir, name) -> name.startsWith((itemId + "_")) && name.endsWith(".xml"));
				if (foundFiles != null && foundFiles.length > 0) {
					LOG.debug("Found a template meta file in: {} for id: {}.", supportedFolder, itemId);
					return foundFiles[0];
				}
			}
		}

		LOG.debug("No itemMeta file found with namespaceId/publicationId/itemId: " + getNamespaceId() + publicationId + " / " + itemId);
		return null;
	}

	/**
	 * Same search as getFile, but it returns the path relative to the publication's location,
	 * which is the form FSBaseDAO.remove takes.
	 */
	protected String getRelativePath(int publicationId, int itemId, List<String> supportedFolderList) throws StorageException {
		File rootStorageFolder = getStorageLocation(publicationId);
		LOG.debug("Looking for itemMeta in storage folder: " + rootStorageFolder.toString());


		for(String supportedFolder : supportedFolderList ) {
			LOG.debug("Checking itemMeta subfolder: " + supportedFolder);
			String relativePath = supportedFolder + File.separatorChar + itemId + ".xml";
			File file = new File(rootStorageFolder, relativePath);
			if(file.exists()) {
				LOG.debug("There was an itemmeta file found in: " + supportedFolder + " for id: " + itemId);
				return relativePath;
			} else {
				File storageFolder = new File(rootStorageFolder, supportedFolder);
				File[] foundFiles = storageFolder.listFiles((dir, name) -> name.startsWith((itemId + "_")) && name.endsWith(".xml"));
				if (foundFiles != null && foundFiles.length > 0) {
					LOG.debug("Found a template meta file in: {} for id: {}.", supportedFolder, itemId);
					return supportedFolder + File.separatorChar + foundFiles[0].getName();
				}
			}
		}

		LOG.debug("No itemMeta file found with namespaceId/publicationId/itemId: " + getNamespaceId() + " / " + publicationId + " / " + itemId);
		return null;
	}


	/**
	 * Returns null for a null or missing file, logging an error in the missing case. A parse
	 * failure deletes the file and throws, so a later read of that id finds no file.
	 */
	private ItemMeta readFromFile(File file, int publicationId, boolean loadMetadata) throws StorageException {
		if(file != null) {
			if(file.exists()) {
				try {
					return XMLItemReaderWriter.readFromFile(getStorageLocation(publicationId), file, publicationId, loadMetadata);
				} catch (SAXException e) {
					handleSaxException(file, e);
				}
			}
			else {
				LOG.error("The specified metadata file does not exist: " + file.toString());
			}
		}
		return null;
	}

	/**
	 * Acts only on a FullItemMeta that carries a custom meta document. It adds type info to the
	 * DOM, runs the processor over it, and converts the result into CustomMeta. It needs
	 * setDefault to have run first.
	 */
	@Override
	public void setFullCustomMeta(Item itemMeta) throws StorageException {
		if (itemMeta instanceof FullItemMeta) {
			FullItemMeta fullItemMeta = (FullItemMeta)itemMeta;
			Document document = fullItemMeta.getCustomMetaAsDocument();
			if(document != null) {
				DOMToCustomMetaConvertor.addTypeInfo(document.getDocumentElement(), fullItemMeta.getCustomMetaTypeMap());
				document = this.processor.process(document);
				CustomMeta customMeta = DOMToCustomMetaConvertor.getCustomMeta(document, fullItemMeta.getCustomMetaTypeMap());
				fullItemMeta.setInternalCustomMeta(customMeta);
			}
		} else {
			LOG.debug("Unable to load item custom metadata for: " + itemMeta.getId());
		}
	}

	/**
	 * Reads `binarymeta/<id>.xml` and attaches component metadata from the component folder,
	 * marked as multimedia. If there is no component file, a default multimedia meta built from
	 * the binary meta is used.
	 */
	@Override
	public BinaryMeta findBinaryByPrimaryKey(int publicationId, int itemId) throws StorageException {
		List<String> supportedFolderList = new ArrayList<>();
		supportedFolderList.add("binarymeta");
		File foundBinaryFile = getFile(publicationId, itemId, supportedFolderList);
		if(foundBinaryFile != null) {
			LOG.debug("Found a binary metadata file for publicationId / itemId: {} / {}.", publicationId, itemId);
			BinaryMeta foundMeta = readBinaryFromFile(foundBinaryFile, publicationId);
			if(foundMeta != null) {
				ComponentMeta componentMeta = (ComponentMeta)findByPrimaryKey(publicationId, itemId, ItemTypeSelector.COMPONENT);
				if(componentMeta == null) {
					componentMeta = MapperFactory.mapDefaultMultimediaComponentMeta(foundMeta);
				}
				else {
					componentMeta.setMultimedia(true);
				}
				foundMeta.setMultimediaMeta(componentMeta);
				return foundMeta;
			}
			return null;
		}
		LOG.debug("No binary metadata file was found for publicationId / itemId: {} / {}.", publicationId, itemId);
		return null;
	}

	/**
	 * When child metadata is not wanted, it empties the custom meta and keywords on the attached
	 * component meta, not on the binary meta itself.
	 */
	@Override
	public BinaryMeta findBinaryByPrimaryKey(int publicationId, int itemId, boolean loadChildMetaData) throws StorageException {
		BinaryMeta binaryMeta = findBinaryByPrimaryKey(publicationId, itemId);
		if (!loadChildMetaData && binaryMeta != null && binaryMeta.getMultimediaMeta() != null) {
			binaryMeta.getMultimediaMeta().setCustomMetaValues(new ArrayList<CustomMetaValue>());
			binaryMeta.getMultimediaMeta().setRelatedKeywords(new ArrayList<>());
		}
		return binaryMeta;
	}

	/**
	 * Besides the binary file, it also deletes the component record and its custom meta through
	 * remove.
	 */
	@Override
	public void removeBinary(int publicationId, int itemId) throws StorageException {
		LOG.debug("Removing binary metadata for namespace/publication/item: {} / {} / {}.", publicationId, itemId);
		BinaryMeta foundBinary = findBinaryByPrimaryKey(publicationId, itemId);
		if(foundBinary != null) {
			LOG.debug("Binary metadata was found, removing");
			List<String> supportedFolderList = new ArrayList<>();
			supportedFolderList.add("binarymeta");
			String relativePath = getRelativePath(publicationId, itemId, supportedFolderList);
			File foundBinaryFile = new File(getStorageLocation(publicationId), relativePath);
			if(foundBinaryFile.exists()) {
				remove(publicationId, itemId);
				LOG.debug("BinaryMeta exists, removing from storage");
				super.remove(publicationId, relativePath);
			}
		}
		else {
			LOG.debug("Did not find binary metadata for publication/item: {} / {}.", publicationId, itemId);
		}
	}

	/**
	 * Fills in missing multimedia meta, then removes the binary, which also deletes the component
	 * file. It then rewrites the component and writes the binary document. Storing the component
	 * after removeBinary keeps the new component file from being deleted.
	 */
	@Override
	public void store(BinaryMeta binaryMeta) throws StorageException {
		if(binaryMeta.getMultimediaMeta() == null) {
			// This lookup runs before removeBinary, while the old component file still exists.
			ComponentMeta componentMeta = (ComponentMeta)findByPrimaryKey(binaryMeta.getPublicationId(), binaryMeta.getItemId(), ItemTypeSelector.COMPONENT);
			if(componentMeta == null) {
				componentMeta = MapperFactory.mapDefaultMultimediaComponentMeta(binaryMeta);
			}
			else {
				componentMeta.setMultimedia(true);
			}
			binaryMeta.setMultimediaMeta(componentMeta);
		}
		removeBinary(binaryMeta.getPublicationId(), binaryMeta.getItemId());
		store(binaryMeta.getMultimediaMeta());
		Document itemDocument = XMLBinaryMetaReaderWriter.getBinaryDocument(binaryMeta);
		String relativePath = "binarymeta" + File.separatorChar + binaryMeta.getItemId() + ".xml";
		super.persist(itemDocument, binaryMeta.getPublicationId(), relativePath);
	}

	private BinaryMeta readBinaryFromFile(File file, int publicationId) throws StorageException {
		if(file != null) {
			if(file.exists()) {
				try {
					return XMLBinaryMetaReaderWriter.readFromFile(file, publicationId);
				} catch (SAXException e) {
					return handleSaxException(file, e);
				}
			}
			else {
				LOG.error("The specified metadata file does not exist: " + file.toString());
			}
		}
		return null;
	}

	/**
	 * Logs, deletes the corrupt file, then always throws a StorageException, so it never returns
	 * normally despite its return type.
	 */
	private BinaryMeta handleSaxException(File file, SAXException e) throws StorageException {
		String errorMessage = "Unable to parse the metadata file, corrupt metadata found in file system, file " +
				file.getAbsolutePath() + " will be removed";
		LOG.error(errorMessage);
		FileUtils.removeFile(file, true);
		throw new StorageException(errorMessage, e);
	}

	/**
	 * Throws UnsupportedOperationException, an unchecked exception, for every call.
	 */
	@Override
	public List<ItemMeta> findByPublicationIdAndItemType(int publicationId, int itemType) throws StorageException {
		throw new UnsupportedOperationException("Not implemented in FS");
	}
}
