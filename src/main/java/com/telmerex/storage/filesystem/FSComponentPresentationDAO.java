/*
 * Stores dynamic component presentations as one file each, named dcp<templateId>_<componentId>
 * plus the type's extension. Writes and removes build a path relative to the publication root with
 * getRelativePath and go through the inherited FSBaseDAO helpers; reads build a file with getFile
 * on top of getDefaultDCPLocation, read its bytes and wrap them in a ComponentPresentation. When
 * the DAO is marked default, both the relative path and the read location add dcp/<base folder of
 * the type>, so reads find what writes stored; otherwise every presentation sits directly in the
 * storage location. findAll recovers template ids by parsing file names, so the naming in getFile,
 * getRelativePath and findAll must stay in step.
 */
package com.telmerex.storage.filesystem;

import com.google.common.io.Files;
import com.telmerex.broker.StorageException;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;
import com.telmerex.util.FileExtensionFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FSComponentPresentationDAO extends FSBaseDAO implements LocationBasedComponentPresentationDAO {

	/**
	 * CP_FOLDER_NAME serves as both the dcp folder and the file name prefix; CP_FILE_NAME_SUFFIX
	 * has the same three characters and is used only for its length when parsing names in findAll.
	 */
	private static final String CP_FOLDER_NAME = "dcp";
	private static final String CP_FILE_NAME_SUFFIX = "dcp";
	private static final String CP_FILE_NAME_IDS_SEPARATOR = "_";

	private Logger log = LoggerFactory.getLogger(FSComponentPresentationDAO.class);

	/**
	 * @param entityManager
	 *            when set, all file operations are delegated to it
	 */
	public FSComponentPresentationDAO(String storageId, String storageName, File storageLocation, FSEntityManager entityManager) {
		super(storageId, storageName, storageLocation, entityManager);
	}

	public FSComponentPresentationDAO(String storageId, String storageName, File storageLocation) {
		super(storageId, storageName, storageLocation);
	}

	@Override
	public void create(ComponentPresentation itemToCreate, ComponentPresentationTypeEnum componentPresentationType)
			throws StorageException {
		String relativePath = getRelativePath(itemToCreate.getComponentId(), itemToCreate.getTemplateId(),
				componentPresentationType);
		// The content goes through the inherited persist overload, which writes to disk or hands
		// off to the entity manager.
		super.persist(itemToCreate.getContent(), itemToCreate.getPublicationId(), relativePath);
	}

	@Override
	public void update(ComponentPresentation itemToUpdate, ComponentPresentationTypeEnum componentPresentationType)
			throws StorageException {
		// Update has no logic of its own: writing to the same computed path as create is how an
		// existing presentation is changed.
		create(itemToUpdate, componentPresentationType);
	}

	@Override
	public void remove(ComponentPresentation itemToRemove, ComponentPresentationTypeEnum componentPresentationType)
			throws StorageException {
		// Delegates to the id-based remove, so only publication, component, template and type
		// decide which file is deleted.
		remove(itemToRemove.getPublicationId(), itemToRemove.getComponentId(), itemToRemove.getTemplateId(),componentPresentationType);
	}

	@Override
	public Collection<ComponentPresentation> findAll(int publicationId, int componentId,
			ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
		File componentPresentationFolder = new File(
				getDefaultDCPLocation(publicationId, componentPresentationType));
		// The filter is built from the separator, component id and extension, as in _45.jsp for
		// dcp28_45.jsp, so that files of every template for the component are picked up.
		File[] files = componentPresentationFolder.listFiles(
				new FileExtensionFilter(CP_FILE_NAME_IDS_SEPARATOR + componentId + componentPresentationType.getExtension()));

		Collection<ComponentPresentation> matchingComponentPresentations = new ArrayList<ComponentPresentation>();
		// listFiles returns null when the folder is missing or unreadable, in which case the empty
		// collection is returned.
		if (files != null) {
			boolean usePlatformDefaultEncoding = isUsePlatformDefaultEncoding(componentPresentationType);
			for(File file : files) {
				String filename = file.getName();
				// The template id is the text between the three-character prefix and the first
				// underscore: in dcp28_45.jsp the underscore is at index 5, so substring(3, 5)
				// gives 28. A listed name without that shape makes parseInt throw
				// NumberFormatException.
				int templateId = Integer.parseInt(filename.substring(CP_FILE_NAME_SUFFIX.length(), filename.indexOf(CP_FILE_NAME_IDS_SEPARATOR)));
				
				ComponentPresentation componentPresentation = readComponentPresentation(file, usePlatformDefaultEncoding, publicationId, componentId, templateId);
				// A file that disappeared between listing and reading yields null and is left out.
				if(componentPresentation != null) {
					matchingComponentPresentations.add(componentPresentation);
				}
			}
		}
		return matchingComponentPresentations;
	}

	@Override
	public ComponentPresentation getComponentPresentation(int publicationId, int componentId, int templateId,
			ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
		// Returns null when the file does not exist; only a read failure raises a
		// StorageException.
		File componentPresentationFile = getFile(publicationId, componentId, templateId, componentPresentationType);
		boolean usePlatformDefaultEncoding = isUsePlatformDefaultEncoding(componentPresentationType);
		log.debug("Reading component presentation from: " + componentPresentationFile.getAbsolutePath());
		return readComponentPresentation(componentPresentationFile, usePlatformDefaultEncoding, publicationId,
				componentId, templateId);
	}

	private ComponentPresentation readComponentPresentation(File componentPresentationFile,
			boolean usePlatformDefaultEncoding, int publicationId, int componentId, int templateId)
			throws StorageException {
		byte[] content = getContent(componentPresentationFile, usePlatformDefaultEncoding);
		if(content == null) {
			return null;
		}

		return createComponentPresentation(publicationId, componentId, templateId, content);
	}

	private boolean isUsePlatformDefaultEncoding(ComponentPresentationTypeEnum componentPresentationType) {
		return ComponentPresentationTypeEnum.JSP.equals(componentPresentationType);
	}

	private ComponentPresentation createComponentPresentation(int publicationId, int componentId, int templateId,
			byte[] content) {
		ComponentPresentation foundCP = new ComponentPresentation();
		foundCP.setPublicationId(publicationId);
		foundCP.setComponentId(componentId);
		foundCP.setTemplateId(templateId);
		foundCP.setContent(content);
		return foundCP;
	}

	private byte[] getContent(File file, boolean usePlatformDefaultEncoding) throws StorageException {
		// A null or missing file gives null, which readComponentPresentation passes on as a null
		// presentation; otherwise the bytes are read unchanged with Guava's Files.toByteArray.
		if (file != null && file.exists()) {
			
			try {
				return Files.toByteArray(file);
			} catch (IOException e) {
				log.error("Error reading Component Presentation file "+file.getAbsolutePath(), e);
				throw new StorageException("Error reading Component Presentation file "+file.getAbsolutePath(), e);
			}

		}
		return null;
	}

	@Override
	public void remove(int publicationId, int componentId, int templateId,
			ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
		// Uses the same relative path as create, so removal targets exactly the file a create with
		// these ids wrote.
		String relativePath = getRelativePath(componentId, templateId, componentPresentationType);
		super.remove(publicationId, relativePath);
	}

	@Override
	public String getFileLocation(ComponentPresentation componentPresentation,
			ComponentPresentationTypeEnum componentPresentationType) {
		String fileLocation;
		try {
			File componentPresentationFile = getFile(componentPresentation.getPublicationId(),
					componentPresentation.getComponentId(), componentPresentation.getTemplateId(),
					componentPresentationType);
			fileLocation = componentPresentationFile.getAbsolutePath();
		} catch (StorageException e) {
			log.debug("getFileLocation(): Could not get location for componentPresentation: "+componentPresentation, e);
			// The failure is logged at debug level and reported as an empty string instead of
			// being thrown.
			fileLocation = "";
		}
		return fileLocation;
	}

	private File getFile(int publicationId, int componentId, int templateId,
			ComponentPresentationTypeEnum componentPresentationType) throws StorageException {

		String location = getDefaultDCPLocation(publicationId, componentPresentationType);
		log.debug("FSComponentPresentationDAO.getFile(): Location found: " + location);
		// Template 7 and component 12 give dcp7_12 followed by the type's extension, the same name
		// getRelativePath appends.
		StringBuffer fileName = new StringBuffer(CP_FOLDER_NAME);
		fileName.append(templateId);
		fileName.append(CP_FILE_NAME_IDS_SEPARATOR);
		fileName.append(componentId);
		fileName.append(componentPresentationType.getExtension());

		return new File(location, fileName.toString());
	}

	private String getDefaultDCPLocation(int publicationId, ComponentPresentationTypeEnum componentPresentationType)
			throws StorageException {
		log.debug("Retrieving default data location for publication: " + publicationId);
		log.debug("Looking for location for component presentation type: " + componentPresentationType);
		File storageLocation = getStorageLocation(publicationId);
		File dcpLocation;
		// When default the location is <root>/pub<id>/dcp/<base folder>, since getStorageLocation
		// already added pub<id>; otherwise it is the storage location itself, with no dcp folder.
		if (isDefault()) {
			StringBuffer specificDCPLocation = new StringBuffer(CP_FOLDER_NAME);
			specificDCPLocation.append(File.separator);
			specificDCPLocation.append(componentPresentationType.getBaseFolderName());
			dcpLocation = new File(storageLocation, specificDCPLocation.toString());
		} else {
			dcpLocation = storageLocation;
		}
		return dcpLocation.toString();
	}

	private String getRelativePath(int componentId, int templateId, ComponentPresentationTypeEnum componentPresentationType) {
		StringBuilder relativeDCPPath;
		if (isDefault()) {
			// dcp/<type>/dcp<templateId>_<componentId><extension>
			// for example, dcp/jsp/dcp28_45.jsp
			relativeDCPPath = new StringBuilder(CP_FOLDER_NAME).append(File.separatorChar)
					.append(componentPresentationType.getBaseFolderName()).append(File.separatorChar);
		} else {
			// dcp<templateId>_<componentId><extension>
			// for example, dcp28_45.jsp
			relativeDCPPath = new StringBuilder();
		}
		// The file name is appended after the optional folder prefix and must match what getFile
		// builds, because writes use this path while reads use getFile.
		relativeDCPPath.append(CP_FOLDER_NAME).append(templateId).append(CP_FILE_NAME_IDS_SEPARATOR)
				.append(componentId).append(componentPresentationType.getExtension());
		return relativeDCPPath.toString();
	}
}
