/*
 * Stores and finds item metadata as XML files under a per-publication storage folder, one file per
 * item in a subfolder for its type, with custom metadata kept through FSCustomMetaHome and page
 * URLs indexed as small files that each hold a page URI. Lookups go through getFile or
 * getRelativePath, which search a list of type subfolders in order and accept either [itemId].xml
 * or a file named [itemId]_*.xml. readFromFile then parses the file via XMLItemReaderWriter, and
 * populateCustomMeta fills in custom metadata when none was read. Each store first removes the
 * previous record, then writes the XML, the page URL file and the custom metadata. Binary metadata
 * lives in a separate binarymeta folder and is paired with component metadata that is either found
 * or mapped from defaults. setDefault must run before setFullCustomMeta, because it creates the
 * processor.
 */
package com.telmerex.storage.filesystem.item;

import com.telmerex.broker.StorageException;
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
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FSItemDAO extends FSBaseDAO implements ItemDAO
{
	private static final Logger LOG = LoggerFactory.getLogger(FSItemDAO.class);
    /**
     * Folders searched by the lookups and removals that take no item type, in the order component,
     * template, page, keyword; the first folder holding a match wins.
     */
    private List<String> supportedFolders = new ArrayList<String>();
	private static final String FILE_EXTENSION =".xml";
	private static final String DEFAULT_FOLDER_NAME = "pagemeta";
	/**
	 * Root of the page URL index: a page's URL is appended to this path, and the file there holds
	 * the page's URI as text.
	 */
	private static final String URL_META_FOLDER_NAME = DEFAULT_FOLDER_NAME + "/" + "pageurl";
	private FSCustomMetaHome customMetaHome;
	/**
	 * Stays null until setDefault runs; setFullCustomMeta depends on it.
	 */
	protected CustomMetaProcessor processor;
	/**
	 * Both constructors build an FSCustomMetaHome over the same storage location and fill
	 * supportedFolders; this one also hands over the entity manager.
	 */
	public FSItemDAO(final String storageId, final String providerId,
			final File location, final FSEntityManager entityManager) {
		super(storageId, providerId, location, entityManager);
		customMetaHome = new FSCustomMetaHome(storageId,providerId,location,entityManager);
		initSupportedFolders();
	}
	
	public FSItemDAO(final String storageId, final String providerId,
			final File location) {
		super(storageId, providerId, location);
		customMetaHome = new FSCustomMetaHome(storageId,providerId,location);
		initSupportedFolders();
	}
	
	private void initSupportedFolders(){
        supportedFolders.add(ItemTypeSelector.COMPONENT.getItemLocation());
        supportedFolders.add(ItemTypeSelector.TEMPLATE.getItemLocation());
        supportedFolders.add(ItemTypeSelector.PAGE.getItemLocation());
        supportedFolders.add(ItemTypeSelector.KEYWORD.getItemLocation());			
	}
	
	/**
	 * Passes the default flag on to the custom meta home so both stores agree, and creates the
	 * processor used by setFullCustomMeta.
	 */
	@Override
	public void setDefault(boolean isDefault){
		super.setDefault(isDefault);
		customMetaHome.setDefault(isDefault);
		processor = new FlatteningCustomMetaEmbeddedFieldsProcessor();
	}
	
	/**
	 * Loads custom metadata only when the item has none (null or empty list), so values already
	 * read from the XML are kept; a null item is ignored.
	 */
	private void populateCustomMeta(ItemMeta itemMeta) throws StorageException{
		if(itemMeta != null && (itemMeta.getCustomMetaValues() == null || itemMeta.getCustomMetaValues().isEmpty())){
			List<CustomMetaValue> values = customMetaHome.findByPrimaryKey(itemMeta.getPublicationId(), itemMeta.getItemId(), itemMeta.getItemType());
			itemMeta.setCustomMetaValues(values);
		}
	}
	
	/**
	 * Returns null for any selector other than the four handled types.
	 */
	private File getItemFolder(final int publicationId, final ItemTypeSelector itemSelector) {
		final File dataDir = getStorageLocation(publicationId);
		File itemFolder = null;
		
		switch(itemSelector) {
			case PAGE:
				itemFolder = new File(dataDir, ItemTypeSelector.PAGE.getItemLocation());
				break;
			case KEYWORD:
				itemFolder = new File(dataDir, ItemTypeSelector.KEYWORD.getItemLocation());
				break;
			case TEMPLATE:
				itemFolder = new File(dataDir, ItemTypeSelector.TEMPLATE.getItemLocation());
				break;
			case COMPONENT:
				itemFolder = new File(dataDir, ItemTypeSelector.COMPONENT.getItemLocation());
				break;
			default:
				break;
		}
		return itemFolder;
	}
	
	@Override
	public List<ItemMeta> findAll(final int publicationId, final ItemTypeSelector itemSelector) 
			throws StorageException 
	{
		// Only .xml files directly inside the type folder are read, and subfolders are not
		// searched.
		final File itemFolder = getItemFolder(publicationId, itemSelector);
		
		LOG.debug("Looking for all item metadata for publication/type " 
				+ publicationId + " / " + itemSelector 
				+ " in folder: " + itemFolder.toString());
		
		File[] foundFiles = itemFolder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.getAbsolutePath().endsWith(FILE_EXTENSION);
			}
		});

		final List<ItemMeta> foundMetas = new ArrayList<ItemMeta>();
		
		// listFiles returns null when the folder does not exist, which yields an empty list.
		if (foundFiles != null) {
			for(final File foundFile : foundFiles) {
				LOG.debug("Found the following metadata file: " + foundFile.toString());
			
				// A file that fails to parse is deleted and a StorageException is raised, which
				// ends the whole listing. A file that disappears after listing comes back as null
				// and is added as null.
				ItemMeta foundMeta = readFromFile(foundFile, publicationId,true);
				populateCustomMeta(foundMeta);
				foundMetas.add(foundMeta);
			}
		}
		
		return foundMetas;		
	}

	/**
	 * Resolves the URL through the index file under this publication's storage folder, then loads
	 * the page using the URI stored in that file.
	 */
	@Override 
	public PageMeta findByPageURL(final int publicationId, final String urlPath) throws StorageException {
		
		PageMeta result = null;		
		
		final File dataDir = getStorageLocation(publicationId);
		final String dataPath = dataDir.toString();
		final String fullPathName = StringUtils.joinMetaPaths(dataPath, URL_META_FOLDER_NAME, urlPath);
		
		// Canonical path checks reject URL paths that resolve outside the index folder, for
		// example one containing "../..".
		if (!isWithinFolder(new File(dataDir, URL_META_FOLDER_NAME), fullPathName)) {
			LOG.debug("Page URL does not resolve to a location within the page URL metadata folder: " + urlPath);
			return null;
		}
		
		try {

			// The publication id comes from the URI in the file, not from the argument. A URI that
			// cannot be parsed is only logged and the method returns null.
			final TCMURI uri = new TCMURI(com.telmerex.broker.meta.MetaUtils.readURIFromFile(fullPathName));
			
			final PageMeta meta = (PageMeta) findByPrimaryKey(uri.getPublicationId(), uri.getItemId(), ItemTypeSelector.PAGE);
			final Configuration storageConfiguration = StorageManagerFactory.getConfiguration();
			// When the flag is false (the default), any page reached through the index file is
			// accepted. When it is true, the stored URL must equal urlPath exactly, so a request
			// for "/Index.html" is rejected if the page's stored URL is "/index.html".
			final boolean caseSensitiveFindByURL = ConfigurationHelper.getBooleanValue(storageConfiguration, 
					ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY, false);
			if(meta != null && (!caseSensitiveFindByURL || meta.getUrl().equals(urlPath))) {
				result = meta;
				
				populateCustomMeta(result);
			}
		} 
		catch (ParseException e) {
			LOG.debug("Could not read a URI from the MetaData file.");
		}
		return result;
	}
	
	/**
	 * Searches every filesystem root listed in the storage configuration, plus this DAO's own
	 * location when it is the default, together with the directories below each root. It returns
	 * one page for each directory whose URL index resolves.
	 */
	@Override
	public List<PageMeta> findByPageURL(String urlPath)
			throws StorageException {
		final Configuration storageConfiguration = StorageManagerFactory.getConfiguration();
		List<Configuration> filesystemConfigurations = ConfigurationHelper.getConfigurations(
				storageConfiguration, "/Configuration/Global/Storages/Storage[@Type='filesystem']/Root");
		// Keys are lower-cased paths, so roots that differ only in letter case are searched once.
		// The result order follows HashMap iteration and is not defined.
		Map<String, File> pubDirs = new HashMap<String, File>();
		for(Configuration filesystemConfig : filesystemConfigurations){
			try {
				String filesystemPath = filesystemConfig.getAttribute("Path");
				File fileSystemRoot = new File(filesystemPath);
				pubDirs.put(filesystemPath.toLowerCase(), fileSystemRoot);
				com.telmerex.broker.meta.MetaUtils.getDirectoriesBelowDefaultDataRoot(fileSystemRoot, pubDirs);
			} catch (ConfigurationException e) {
				LOG.error("Unable to get path for storage configuration", e);
			}
		}
		if (isDefault()) {
			pubDirs.put(getStorageLocation().toString().toLowerCase(),getStorageLocation());
			com.telmerex.broker.meta.MetaUtils.getDirectoriesBelowDefaultDataRoot(getStorageLocation(), pubDirs);
		}
		
		final StringBuilder pathmeta = new StringBuilder();
		pathmeta.append(URL_META_FOLDER_NAME);
		
		List<PageMeta> result = new ArrayList<PageMeta>();
		for(File pubDataDir: pubDirs.values()){
			String pubDataDirName = pubDataDir.getAbsolutePath();
			// Ensures the directory name ends in a separator before it is joined with the index
			// folder and URL.
			if (!pubDataDirName.endsWith(FileUtils.FILE_SEPARATOR)){
				pubDataDirName = pubDataDirName + FileUtils.FILE_SEPARATOR;
			}
			final String metaFileName = StringUtils.joinMetaPaths(pubDataDirName, pathmeta.toString(), urlPath);
			if (!isWithinFolder(new File(pubDataDirName, pathmeta.toString()), metaFileName)) {
				LOG.debug("Page URL does not resolve to a location within the page URL metadata folder: " + urlPath);
				// Skips only this directory; the other directories are still searched.
				continue;
			}
			try {
				final TCMURI uri = new TCMURI(com.telmerex.broker.meta.MetaUtils.readURIFromFile(metaFileName));
				final PageMeta meta = (PageMeta) findByPrimaryKey(uri.getPublicationId(), uri.getItemId(), ItemTypeSelector.PAGE);
				final boolean caseSensitiveFindByURL = ConfigurationHelper.getBooleanValue(storageConfiguration, 
						ConfigurationItem.FIND_BY_URL_CASE_SENSITIVITY, false);
				if(meta != null && (!caseSensitiveFindByURL || meta.getUrl().equals(urlPath))) {
					populateCustomMeta(meta);
					result.add(meta);
				}
			} 
			catch (ParseException e) {
				LOG.debug("Could not read a URI from the MetaData file.");
			}
		}
		return result;
	}	
	

	/**
	 * Canonical paths resolve ".." and symbolic links before the comparison, and an IOException
	 * counts as outside. Requiring the base plus a separator stops a sibling such as
	 * ".../pageurl2/x" from matching base ".../pageurl".
	 */
	private static boolean isWithinFolder(final File baseFolder, final String path) {
		try {
			final String basePath = baseFolder.getCanonicalPath();
			final String targetPath = new File(path).getCanonicalPath();
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Searches all supported folders and loads child metadata.
	 */
	@Override
	public ItemMeta findByPrimaryKey(final int publicationId, final int itemId) throws StorageException {
		
		return findByPrimaryKey(publicationId, itemId, supportedFolders, true);
	}
	
	private ItemMeta findByPrimaryKey(final int publicationId, final int itemId, final List<String> supportedFolderList) throws StorageException {
		
		return findByPrimaryKey(publicationId, itemId, supportedFolderList, true);
	}
	
	/**
	 * Shared lookup used by the other overloads. Custom metadata is added only when loadMetadata
	 * is true, and a missing file gives null.
	 */
	private ItemMeta findByPrimaryKey(final int publicationId, final int itemId, final List<String> supportedFolderList,
			boolean loadMetadata) throws StorageException {
		
		final File foundItemFile = getFile(publicationId, itemId, supportedFolderList);
		
		if (foundItemFile != null) {						
			LOG.debug("Found a metadata file for publicationId / itemId: " 
					+ publicationId + " / " + itemId);
			
			final ItemMeta foundMeta = readFromFile(foundItemFile,publicationId, loadMetadata);

			if (loadMetadata){
				populateCustomMeta(foundMeta);
			}
			return foundMeta;
		}
		else {
			LOG.debug("No item metadata file was found for publicationId / itemId: " 
					+ publicationId + " / " + itemId);
			return null;
		}
	}
	
	@Override
	public ItemMeta findByPrimaryKey(final int publicationId, final int itemId, final ItemTypeSelector itemMetaType) 
		throws StorageException
	{
		// A one-entry folder list restricts the search to the requested type.
		final List<String> supportedFolderList = new ArrayList<String>();

		supportedFolderList.add(itemMetaType.getItemLocation());
		
		return findByPrimaryKey(publicationId, itemId, supportedFolderList);	
	}
	
	@Override
	public ItemMeta findByPrimaryKey(final int publicationId, final int itemId, boolean loadChildMetaData) throws StorageException{
		ItemMeta itemMeta = findByPrimaryKey(publicationId, itemId, supportedFolders, loadChildMetaData);
		// Without child data, custom values and related keywords are reset to empty lists, so
		// callers get empty lists rather than whatever the reader left.
		if(!loadChildMetaData && itemMeta != null){
			itemMeta.setCustomMetaValues(new ArrayList<>());
			itemMeta.setRelatedKeywords(new ArrayList<>());
		}
		return itemMeta;
	}

	@Override
	public ItemMeta findByPrimaryKey(final int publicationId, final int itemId, final ItemTypeSelector itemMetaType,
			boolean loadChildMetadata)
		throws StorageException
	{
		final List<String> supportedFolder = new ArrayList<String>();
		supportedFolder.add(itemMetaType.getItemLocation());
		return findByPrimaryKey(publicationId, itemId, supportedFolder, loadChildMetadata);
	}
	
	@Override
	public String getPageURL(final int publicationId, final int pageId) throws StorageException {
		// Child metadata is skipped because only the URL is needed. The cast relies on the page
		// folder holding PageMeta records.
		final ItemMeta meta = findByPrimaryKey(publicationId, pageId, ItemTypeSelector.PAGE, false);

		if(meta != null) {			
			return ((PageMeta) meta).getUrl();
		}
		else {
			return null;
		}
	}

	/**
	 * Does nothing: custom metadata is filled in by the find methods instead.
	 */
	@Override
	public void loadItemMetaData(final ItemMeta itemMeta, boolean loadChildMetaData) 
	{
		// no-op
	}

	@Override
	public void remove(final int publicationId, final int itemId) throws StorageException {
		remove(publicationId, itemId, supportedFolders);
	}

	/**
	 * Removes the item found first in the given folders, with its custom meta and, for a page, its URL meta.
	 */
	private void remove(final int publicationId, final int itemId, final List<String> folders) throws StorageException {
		LOG.debug("Removing item metadata for publication/item: " 
					+ publicationId + " / " + itemId);
				
		// The full record is loaded first because its item type is needed for the custom meta
		// removal and, for a page, its URL.
		final ItemMeta foundItem = findByPrimaryKey(publicationId, itemId, folders);
		
		if (foundItem != null) {			
			LOG.debug("Item metadata was found, removing");
			// Resolves the same file as the lookup above, including the [itemId]_*.xml fallback,
			// as a path relative to the publication folder.
			final String relativePath = getRelativePath(publicationId, itemId, folders);
			
			final File foundItemFile = new File(getStorageLocation(publicationId), relativePath);
		
			// Custom metadata is removed only when the item file still exists.
			if (foundItemFile != null && foundItemFile.exists()) {	
				LOG.debug("ItemMeta exists, removing from storage");
				customMetaHome.remove(publicationId, itemId, foundItem.getItemType());
				super.remove(publicationId, relativePath);
			}
			
			// The URL index entry is removed using the URL stored in the record being deleted, so
			// a page whose URL changes loses its old index entry.
			if (foundItem instanceof PageMeta) {
				LOG.debug("removing page url metadata");
				String urlRelativePath = URL_META_FOLDER_NAME + File.separatorChar + ((PageMeta) foundItem).getUrl();

				super.remove(foundItem.getPublicationId(), urlRelativePath);
			}
		}
		else {
			LOG.debug("Did not find metadata for publication/item: " 
				+ publicationId + " / " + itemId); 
		}	
	}

	@Override
	public void store(ItemMeta itemMeta) throws StorageException {
		// The reader/writer is chosen from the item's type and gives the target folder. Removal is
		// limited to that folder, so records with the same id in other type folders stay.
		final XMLItemReaderWriter itemReaderWriter = XMLItemReaderWriter.getReaderWriter(itemMeta);
		remove(itemMeta.getPublicationId(), itemMeta.getItemId(), Collections.singletonList(itemReaderWriter.getLocation()));
		
		final Document itemDocument = itemReaderWriter.getItemDocument(itemMeta);
		// New records are always written as [itemId].xml. The removal above deletes the first
		// match, which may be an [itemId]_*.xml file.
		String relativePath = itemReaderWriter.getLocation() + File.separatorChar + itemMeta.getItemId() + FILE_EXTENSION;
		super.persist(itemDocument, itemMeta.getPublicationId(), relativePath);
		if(itemMeta instanceof PageMeta){
			writeURLMeta((PageMeta)itemMeta);
		}
		// Custom metadata is mapped and stored after the XML and URL files are written.
		customMetaHome.store(itemMeta.getPublicationId(), itemMeta.getItemId(), itemMeta.getItemType(), MapperFactory.mapCustomMeta(itemMeta.getCustomMetaValues()));
	}
	
	private void writeURLMeta(PageMeta pageMeta) throws StorageException {
		String relativePath = URL_META_FOLDER_NAME + File.separatorChar + pageMeta.getUrl();
		// The index file's text is this URI, built from publication id, item id, a fixed type
		// value and the major version; findByPageURL parses it back.
		final TCMURI uri = new TCMURI(pageMeta.getPublicationId(), pageMeta.getItemId(), 64, 
				pageMeta.getMajorVersion().intValue());
		super.persist(uri.toString(), pageMeta.getPublicationId(), relativePath);
	}

	/**
	 * For item 42, each folder is checked for 42.xml first, then for a name starting with "42_"
	 * and ending in .xml. The underscore keeps 421.xml from matching. If several suffixed files
	 * exist, the first one listFiles returns is used.
	 */
	public File getFile(final int publicationId, final int itemId, final List<String> supportedFolderList) {
		final File rootStorageFolder = getStorageLocation(publicationId);
		
		LOG.debug("Looking for itemMeta in storage folder: " + rootStorageFolder.toString());

		for (String supportedFolder : supportedFolderList) {
			LOG.debug("Checking itemMeta subfolder: " + supportedFolder);
			final File storageFolder = new File(rootStorageFolder, supportedFolder);

			File file = new File(storageFolder, itemId + FILE_EXTENSION);
			
			if (file.exists()) {
				LOG.debug("There was an itemmeta file found in: " 
						+ supportedFolder + " for id: " + itemId);

				return file;
			}
			else {
				// fall back to files named [itemId]_[suffix].xml
				
				File[] foundFiles = storageFolder.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.startsWith(itemId + "_") && name.endsWith(FILE_EXTENSION);
					}
				});

				if (foundFiles != null && foundFiles.length > 0) {
					LOG.debug("Found a template meta file in: " + supportedFolder + " for id: " + itemId);
								
					return foundFiles[0];
				}
			}
		}

		LOG.debug("No itemMeta file found with publicationId/itemId: " 
				+ publicationId + " / " + itemId);

		return null;
	}
	
	/**
	 * Uses the same search order and naming rules as getFile, so removal deletes the file the
	 * lookup found. The result is relative to the publication folder, as super.remove expects.
	 */
	protected String getRelativePath(final int publicationId, final int itemId, final List<String> supportedFolderList) {
		final File rootStorageFolder = getStorageLocation(publicationId);

		LOG.debug("Looking for itemMeta in storage folder: " + rootStorageFolder.toString());
		
		for (String supportedFolder : supportedFolderList) {
			LOG.debug("Checking itemMeta subfolder: " + supportedFolder);	

			String relativePath = supportedFolder + File.separatorChar + itemId + FILE_EXTENSION;

			File file = new File(rootStorageFolder, relativePath);
			
			if (file.exists()) {
				LOG.debug("There was an itemmeta file found in: " 
						+ supportedFolder + " for id: " + itemId);

				return relativePath;
			}
			else {
				final File storageFolder = new File(rootStorageFolder, supportedFolder);
				
				// fall back to files named [itemId]_[suffix].xml
				
				File[] foundFiles = storageFolder.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return name.startsWith(itemId + "_") && name.endsWith(FILE_EXTENSION);
					}
				});

				if (foundFiles != null && foundFiles.length > 0) {
					LOG.debug("Found a template meta file in: " + supportedFolder + " for id: " + itemId);
								
					String relativeTemplatePath = supportedFolder + File.separatorChar + foundFiles[0].getName();
					
					return relativeTemplatePath;
				}
			}
		}

		LOG.debug("No itemMeta file found with publicationId/itemId: " 
				+ publicationId + " / " + itemId);

		return null;
	}
	
	/**
	 * A null file gives null, and a missing file is logged and gives null. A file that fails to
	 * parse is deleted before the exception is thrown, so the next lookup no longer finds it.
	 */
	private ItemMeta readFromFile(final File file, final int publicationId,boolean  loadMetadata) throws StorageException {
		if (file == null) {
			return null;
		}
		
		if (file.exists()) {
			try {
				return XMLItemReaderWriter.readFromFile(getStorageLocation(publicationId), file, publicationId,loadMetadata);
			}
			catch (SAXException e) {
				String errorMessage = "Unable to parse the metadata file, corrupt metadata found in file system, " +
						"file " + file.getAbsolutePath() + " will be removed";
				LOG.error(errorMessage); 
				FileUtils.removeFile(file);
				throw new StorageException(errorMessage, e);
			}
		}
		else {
			LOG.error("The specified metadata file does not exist: " + file.toString());
		}
		
		return null;
	}

	/**
	 * Type information is added to the DOM before the processor runs, and the processed DOM is
	 * then converted into CustomMeta. Items that are not FullItemMeta are only logged.
	 */
	@Override
	public void setFullCustomMeta(Item itemMeta) throws StorageException {
		if (itemMeta instanceof FullItemMeta) {
			FullItemMeta fullItemMeta = (FullItemMeta) itemMeta;
	
			Document document = fullItemMeta.getCustomMetaAsDocument();
			
			if (document != null) {
				DOMToCustomMetaConvertor.addTypeInfo(document.getDocumentElement(), fullItemMeta.getCustomMetaTypeMap());
				document = processor.process(document);		
				CustomMeta customMeta = DOMToCustomMetaConvertor.getCustomMeta(document, fullItemMeta.getCustomMetaTypeMap());
				fullItemMeta.setInternalCustomMeta(customMeta);
			}
		}
		else {
			LOG.debug("Unable to load item custom metadata for: " + itemMeta.getId());
		}
	}

	@Override
	public BinaryMeta findBinaryByPrimaryKey(final int publicationId, final int itemId) throws StorageException {

		final List<String> supportedFolderList = new ArrayList<String>();
		supportedFolderList.add("binarymeta");
		
		// Binary records use their own folder and the same [itemId] or [itemId]_*.xml naming as
		// items.
		final File foundBinaryFile = getFile(publicationId, itemId, supportedFolderList);
		
		if (foundBinaryFile != null) {						
			LOG.debug("Found a binary metadata file for publicationId / itemId: " 
					+ publicationId + " / " + itemId);
			
			final BinaryMeta foundMeta = readBinaryFromFile(foundBinaryFile, publicationId);
			
			if (foundMeta != null) {
				// Component metadata with custom values is attached. When no component record
				// exists, a default is mapped from the binary record; an existing one is marked as
				// multimedia.
				ComponentMeta componentMeta = (ComponentMeta) findByPrimaryKey(publicationId, itemId, ItemTypeSelector.COMPONENT);
				
				if (componentMeta == null) {
					componentMeta = MapperFactory.mapDefaultMultimediaComponentMeta(foundMeta);
				}
				else {
					componentMeta.setMultimedia(true);
				}
				
				foundMeta.setMultimediaMeta(componentMeta);
	
				return foundMeta;
			}
			else {
				return null;
			}
		}
		else {
			LOG.debug("No binary metadata file was found for publicationId / itemId: " 
					+ publicationId + " / " + itemId);
			return null;
		}
	}

	@Override
	public BinaryMeta findBinaryByPrimaryKey(int publicationId, int itemId,
											 boolean loadChildMetaData) throws StorageException{
		BinaryMeta binaryMeta  = findBinaryByPrimaryKey(publicationId, itemId);
		// Clears custom values and keywords on the attached component only; the binary record
		// itself is left as read.
		if(!loadChildMetaData && binaryMeta != null && binaryMeta.getMultimediaMeta() != null){
			binaryMeta.getMultimediaMeta().setCustomMetaValues(new ArrayList<>());
			binaryMeta.getMultimediaMeta().setRelatedKeywords(new ArrayList<>());
		}
		return binaryMeta;
	}

	@Override
	public void removeBinary(int publicationId, int itemId)	throws StorageException {
		LOG.debug("Removing binary metadata for publication/item: " 
				+ publicationId + " / " + itemId);
			
		// The lookup also loads the component record, so a binary is removed only when its binary
		// file exists.
		final BinaryMeta foundBinary = findBinaryByPrimaryKey(publicationId, itemId);

		if (foundBinary != null) {			
			LOG.debug("Binary metadata was found, removing");

			final List<String> supportedFolderList = new ArrayList<String>();
			supportedFolderList.add("binarymeta");
			
			final String relativePath = getRelativePath(publicationId, itemId, supportedFolderList);
			
			final File foundBinaryFile = new File(getStorageLocation(publicationId), relativePath);
		
			if (foundBinaryFile != null && foundBinaryFile.exists()) {						
				// Removes the item record with this id from the first supported folder that holds
				// it, usually the component, along with its custom metadata, before the binary
				// file is deleted.
				remove(publicationId, itemId);

				LOG.debug("BinaryMeta exists, removing from storage");
			
				super.remove(publicationId, relativePath);
			}
		}
		else {
			LOG.debug("Did not find binary metadata for publication/item: " 
				+ publicationId + " / " + itemId); 
		}
		
	}

	@Override
	public void store(BinaryMeta binaryMeta) throws StorageException {
		
		// The component record is read before removeBinary runs. After that call, the stored
		// component would be gone and only a default could be mapped.
		if (binaryMeta.getMultimediaMeta() == null) {
			
			ComponentMeta componentMeta = (ComponentMeta) findByPrimaryKey(binaryMeta.getPublicationId(), binaryMeta.getItemId(), ItemTypeSelector.COMPONENT);
			
			if (componentMeta == null) {
				componentMeta = MapperFactory.mapDefaultMultimediaComponentMeta(binaryMeta);
			}
			else {
				componentMeta.setMultimedia(true);
			}
			
			binaryMeta.setMultimediaMeta(componentMeta);
		}

		// remove any old stale data
		removeBinary(binaryMeta.getPublicationId(), binaryMeta.getItemId());		
		// The component is stored as an ordinary item, with its own XML file and custom metadata.
		store(binaryMeta.getMultimediaMeta());
		
		final Document itemDocument = XMLBinaryMetaReaderWriter.getBinaryDocument(binaryMeta);
		// Binary records are always written as [itemId].xml in binarymeta.
		final String relativePath = "binarymeta" + File.separatorChar + binaryMeta.getItemId() + FILE_EXTENSION;
		
		super.persist(itemDocument, binaryMeta.getPublicationId(), relativePath);
	}
	
	/**
	 * Follows the same rules as readFromFile: null for a null or missing file, and deletion plus a
	 * StorageException for a file that fails to parse.
	 */
	private BinaryMeta readBinaryFromFile(final File file, final int publicationId) throws StorageException {
		if (file == null) {
			return null;
		}
		
		if (file.exists()) {
			try {
				return XMLBinaryMetaReaderWriter.readFromFile(file, publicationId);
			}
			catch (SAXException e) {
				String errorMessage = "Unable to parse the metadata file, corrupt metadata found in file system, " +
						"file " + file.getAbsolutePath() + " will be removed";
				LOG.error(errorMessage); 
				FileUtils.removeFile(file);
				throw new StorageException(errorMessage, e);
			}
		}
		else {
			LOG.error("The specified metadata file does not exist: " + file.toString());
		}
		
		return null;
	}
}
