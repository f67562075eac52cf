/*
 * Keeps one XML file per component presentation under a "componentpresentationmeta" folder inside
 * each publication's storage location, named by template id then component id. Writes go through
 * the XML writer and the base class's persist and remove. Reads go through readFromFile, which
 * parses with the XML reader, skips files the entity manager reports as removed, attaches the
 * template meta from an item DAO and deletes files that fail to parse. The component and template
 * lookups list the folder with a name filter and read each match. The priority and output-format
 * lookups scan findByComponent's results, fetching each template meta again from the item DAO to
 * compare it.
 */
package com.telmerex.storage.filesystem.componentpresentationmeta;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ComponentPresentationMeta;
import com.telmerex.storage.TemplateMeta;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.filesystem.FSBaseDAO;
import com.telmerex.storage.filesystem.FSEntityManager;
import com.telmerex.storage.filesystem.item.FSItemDAO;
import com.telmerex.util.FileExtensionFilter;
import com.telmerex.util.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Stores and retrieves component presentation metadata on the file system by
 * serializing over XML.
 */
public class FSComponentPresentationMetaDAO extends FSBaseDAO implements ComponentPresentationMetaDAO {

	private static Logger log = LoggerFactory.getLogger(FSComponentPresentationMetaDAO.class);

	private final static String DEFAULT_FOLDER_NAME = "componentpresentationmeta";
	private final static String FILE_EXTENSION = ".xml";

	/**
	 * Null when built with the three-argument constructor; readFromFile then skips the removed
	 * check and only looks at whether the file exists.
	 */
	private FSEntityManager entityManager;

	public FSComponentPresentationMetaDAO(String storageId, String storageName, File storageLocation,
			FSEntityManager entityManager) {
		super(storageId, storageName, storageLocation, entityManager);
		// The item DAO gets the same storage id, name, location and entity manager, so template
		// meta is looked up in the same store as the metadata files.
		itemDAO = new FSItemDAO(storageId, storageName, storageLocation, entityManager);
		this.pattern = Pattern.compile(CPM_FILE_NAME_PATTERN);
		this.entityManager = entityManager;
	}

	public FSComponentPresentationMetaDAO(String storageId, String storageName, File storageLocation) {
		super(storageId, storageName, storageLocation);
		itemDAO = new FSItemDAO(storageId, storageName, storageLocation);
		this.pattern = Pattern.compile(CPM_FILE_NAME_PATTERN);

	}

	// Item DAO used to get the related TemplateMeta for a ComponentPresentationMeta instance.
	private FSItemDAO itemDAO;
	/**
	 * Passes the flag on to the item DAO as well, so both DAOs keep the same default setting.
	 */
	public void setDefault(boolean isDefault) {
		super.setDefault(isDefault);
		itemDAO.setDefault(isDefault);
	}
	public void remove(int publicationId, int componentId, int templateId) throws StorageException {
		String relativePath = getRelativePath(componentId, templateId);

		super.remove(publicationId, relativePath);
	}

	public void create(ComponentPresentationMeta componentPresentationMeta) throws StorageException {

		String relativePath = getRelativePath(componentPresentationMeta.getComponentId(), componentPresentationMeta
				.getTemplateId());
		Document cpmDocument = XMLComponentPresentationMetaWriter.getAsDocument(componentPresentationMeta);
		super.persist(cpmDocument, componentPresentationMeta.getPublicationId(), relativePath);
	}

	/**
	 * Replaces the stored entry: the file at the relative path is removed through the base class
	 * first, then the document is written again at the same path.
	 */
	private void update(ComponentPresentationMeta componentPresentationMeta) throws StorageException {
		remove(componentPresentationMeta.getPublicationId(), componentPresentationMeta.getComponentId(),
				componentPresentationMeta.getTemplateId());
		create(componentPresentationMeta);
	}

	/**
	 * Always goes through update, so storing an entry that does not exist yet still calls remove
	 * before create.
	 */
	public void store(ComponentPresentationMeta componentPresentationMeta) throws StorageException {
		update(componentPresentationMeta);
	}

	// File names have the form <templateId>_<componentId>.xml
	private static final String CPM_FILE_NAME_PATTERN = "(\\d+)_(\\d+).xml";
	/**
	 * Compiled from CPM_FILE_NAME_PATTERN in both constructors and used only by findAll to pick
	 * out metadata file names.
	 */
	private final Pattern pattern;

	/**
	 * Returns null when the file is null, does not exist, or the entity manager reports it as
	 * removed. A StorageException from the XML reader counts as corruption: the path is logged,
	 * the file deleted and a new StorageException thrown, so the list lookups that loop over many
	 * files stop at the first corrupt one.
	 */
	private ComponentPresentationMeta readFromFile(File file, int publicationId) throws StorageException {
		boolean removedInTransaction = false;
		if (entityManager != null) {
			removedInTransaction = entityManager.isRemoved(file);
		}
		if (file != null && file.exists() && !removedInTransaction) {
			try {
				ComponentPresentationMeta componentPresentationMeta = XMLComponentPresentationMetaReader
						.readFromFile(file, publicationId);

				if (componentPresentationMeta != null) {
					// Eagerly fetch the template meta; a failure here does not make the file corrupt.
					try {
						componentPresentationMeta.setTemplateMeta((TemplateMeta) itemDAO.findByPrimaryKey(publicationId,
								componentPresentationMeta.getTemplateId()));
					} catch (StorageException e) {
						log.error("Unable to eager fetch template meta.", e);
					}
				}
				return componentPresentationMeta;
			} catch (StorageException e) {
				String errorMessage = "Corrupt component presentation meta data found on on file system, file "
						+ file.getAbsolutePath() + " will be removed";
				log.error(errorMessage, e);
				FileUtils.removeFile(file);
				throw new StorageException(errorMessage, e);
			}
		} else {
			return null;
		}

	}

	public ComponentPresentationMeta findByPrimaryKey(int publicationId, int componentId, int templateId)
			throws StorageException {
		// Reads componentpresentationmeta/<templateId>_<componentId>.xml under the publication's
		// location; a missing file gives null rather than an exception.
		File file = getFile(publicationId, componentId, templateId);
		return readFromFile(file, publicationId);
	}

	public List<ComponentPresentationMeta> findByComponent( int publicationId, int componentId) throws StorageException {

		List<ComponentPresentationMeta> retrieved = new ArrayList<ComponentPresentationMeta>();
		File folder = getStorageLocation(publicationId);
		File cpmFolder = new File(folder, DEFAULT_FOLDER_NAME);
		// A missing folder gives an empty list, but a folder that exists and cannot be listed
		// raises a StorageException.
		if ( cpmFolder.isDirectory()) {
			// The filter is given the text "_" + componentId + ".xml", e.g. "_42.xml" for
			// component 42, which is the tail of every file this DAO writes for that component,
			// such as 7_42.xml.
			File[] files = cpmFolder.listFiles(new FileExtensionFilter("_" + componentId + FILE_EXTENSION));			
			if (files == null) {
				throw new StorageException("Could not read ComponentPresentation metadata, using folder "
						+ cpmFolder.getAbsolutePath());
			}
			for (File file : files) {
				ComponentPresentationMeta current = readFromFile(file, publicationId);				
				if (current != null) {
					retrieved.add(current);
				}
			}
		}
		return retrieved;
	}

	public List<ComponentPresentationMeta> findByTemplate(int publicationId, final int templateId) throws StorageException {

		List<ComponentPresentationMeta> retrieved = new ArrayList<ComponentPresentationMeta>();
		File folder = getStorageLocation(publicationId);
		File cpmFolder = new File(folder, DEFAULT_FOLDER_NAME);
		if ( cpmFolder.isDirectory()) {

			File[] files = cpmFolder.listFiles(new FilenameFilter() {

				public boolean accept(File dir, String name) {
					// Template 7 accepts "7_42.xml" but not "17_42.xml", because the name has to
					// start with the id followed by an underscore.
					return (name.startsWith(templateId + "_") && name.endsWith(FILE_EXTENSION));
				}
			});
			if (files == null) {
				throw new StorageException("Could not read ComponentPresentation metadata, using folder "
						+ cpmFolder.getAbsolutePath());
			}
			for (File file : files) {
				ComponentPresentationMeta current = readFromFile(file, publicationId);
				if (current != null) {
					retrieved.add(current);
				}
			}
		}
		return retrieved;

	}

	public List<ComponentPresentationMeta> findAll(int publicationId) throws StorageException {

		File metaFolder = super.getStorageLocation(publicationId);
		File cpmFolder = new File(metaFolder, DEFAULT_FOLDER_NAME);
		List<ComponentPresentationMeta> retrieved = new ArrayList<ComponentPresentationMeta>();
		// There is no directory check here: listFiles returns null for a missing folder, and that
		// null yields an empty list below instead of an exception.
		File[] files = cpmFolder.listFiles(new FilenameFilter() {

			public boolean accept(File dir, String name) {
				// The pattern requires digits, an underscore, digits and then the xml extension,
				// so other files in the folder are skipped.
				return pattern.matcher(new File(name).getName()).matches();
			}

		});
		if (files == null) {
			return retrieved;
		}
		for (File file : files) {
			ComponentPresentationMeta current = readFromFile(file, publicationId);
			if (current != null) {
				retrieved.add(current);
			}
		}
		return retrieved;
	}

	protected File getFile(int publicationId, int componentId, int componentTemplateId) {
		File folder = super.getStorageLocation(publicationId);
		File cpmFolder = new File(folder, DEFAULT_FOLDER_NAME);
		return new File(cpmFolder, componentTemplateId + "_" + componentId + FILE_EXTENSION);
	}

	/**
	 * Builds the path of the metadata file relative to the storage root.
	 * 
	 * The template id goes first in the file name.
	 * 
	 * @param componentId
	 * @param componentTemplateId
	 * @return the relative path of the metadata file
	 */
	private String getRelativePath(int componentId, int componentTemplateId) {
		// Template 7 and component 42 give "componentpresentationmeta", a separator and
		// "7_42.xml", the same name getFile builds under the publication folder.
		String relativePath = DEFAULT_FOLDER_NAME + File.separatorChar + componentTemplateId + "_" + componentId
				+ FILE_EXTENSION;
		return relativePath;
	}

	public String getDefaultFolderName() {
		return DEFAULT_FOLDER_NAME;
	}

	/**
	 * Iterates over findByComponent's results, fetches each template meta and skips entries whose
	 * template meta is null; priorities are compared after casting to int. With priorities 100,
	 * 300 and 200 the 300 entry wins; on a tie the first one in listing order is kept, and
	 * File.listFiles gives no order guarantee. Returns null when the list is empty or no entry has
	 * template meta.
	 */
	public ComponentPresentationMeta getComponentPresentationWithHighestPriority(int publicationId, int componentId)
			throws StorageException {
		List<ComponentPresentationMeta> componentPresentationMetas = findByComponent(publicationId, componentId);
		Iterator<ComponentPresentationMeta> componentPresentationMetaIterator = componentPresentationMetas.iterator();
		ComponentPresentationMeta bestMatch = null;
		TemplateMeta templateMeta = null;
		TemplateMeta bestMatchTemplate = null;
		while (componentPresentationMetaIterator.hasNext()) {
			ComponentPresentationMeta componentPresentationMeta = (ComponentPresentationMeta) componentPresentationMetaIterator
					.next();
			templateMeta = (TemplateMeta) itemDAO.findByPrimaryKey(publicationId, componentPresentationMeta
					.getTemplateId());
			if (templateMeta != null) {
				if (bestMatch == null) {
					bestMatch = componentPresentationMeta;
					bestMatchTemplate = templateMeta;
				} else if ((int) templateMeta.getPriority() > (int) bestMatchTemplate.getPriority()) {
					bestMatch = componentPresentationMeta;
					bestMatchTemplate = templateMeta;
				}
			}

		}
		return bestMatch;
	}

	/**
	 * Same scan as the highest-priority search with the comparison reversed: priorities 100, 300
	 * and 200 pick the 100 entry, and ties keep the earlier one.
	 */
	public ComponentPresentationMeta getComponentPresentationWithLowestPriority(int publicationId, int componentId)
			throws StorageException {
		List<ComponentPresentationMeta> componentPresentationMetas = findByComponent(publicationId, componentId);
		Iterator<ComponentPresentationMeta> componentPresentationMetaIterator = componentPresentationMetas.iterator();
		ComponentPresentationMeta bestMatch = null;
		TemplateMeta templateMeta = null;
		TemplateMeta bestMatchTemplate = null;
		while (componentPresentationMetaIterator.hasNext()) {
			ComponentPresentationMeta componentPresentationMeta = (ComponentPresentationMeta) componentPresentationMetaIterator
					.next();
			templateMeta = (TemplateMeta) itemDAO.findByPrimaryKey(publicationId, componentPresentationMeta
					.getTemplateId());
			if (templateMeta != null) {
				if (bestMatch == null) {
					bestMatch = componentPresentationMeta;
					bestMatchTemplate = templateMeta;
				} else if ((int) templateMeta.getPriority() < (int) bestMatchTemplate.getPriority()) {
					bestMatch = componentPresentationMeta;
					bestMatchTemplate = templateMeta;
				}
			}
		}
		return bestMatch;
	}

	/**
	 * Returns the first entry, in listing order, whose template priority cast to int equals the
	 * argument, or null if none does.
	 */
	public ComponentPresentationMeta getComponentPresentationWithPriority(int publicationId, int componentId,
			int priority) throws StorageException {
		List<ComponentPresentationMeta> componentPresentationMetas = findByComponent(publicationId, componentId);
		TemplateMeta templateMeta = null;
		Iterator<ComponentPresentationMeta> componentPresentationMetaIterator = componentPresentationMetas.iterator();
		while (componentPresentationMetaIterator.hasNext()) {
			ComponentPresentationMeta componentPresentationMeta = (ComponentPresentationMeta) componentPresentationMetaIterator
					.next();
			templateMeta = (TemplateMeta) itemDAO.findByPrimaryKey(publicationId, componentPresentationMeta
					.getTemplateId());
			if (templateMeta != null && (int) templateMeta.getPriority() == priority) {
				return componentPresentationMeta;
			}
		}
		return null;
	}

	/**
	 * Returns the first entry whose template output format equals the given string exactly, case
	 * included, or null when none matches.
	 */
	public ComponentPresentationMeta getComponentPresentationWithOutputFormat(int publicationId, int componentId,
			String format) throws StorageException {
		List<ComponentPresentationMeta> componentPresentationMetas = findByComponent(publicationId, componentId);
		TemplateMeta templateMeta = null;
		Iterator<ComponentPresentationMeta> componentPresentationMetaIterator = componentPresentationMetas.iterator();
		while (componentPresentationMetaIterator.hasNext()) {
			ComponentPresentationMeta componentPresentationMeta = (ComponentPresentationMeta) componentPresentationMetaIterator
					.next();
			templateMeta = (TemplateMeta) itemDAO.findByPrimaryKey(publicationId, componentPresentationMeta
					.getTemplateId());
			if (templateMeta != null && templateMeta.getOutputFormat().equals(format)) {
				return componentPresentationMeta;
			}
		}
		return null;
	}
}
