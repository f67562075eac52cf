/*
 * Stores each component presentation as one file named dcp<templateId>_<componentId> followed by
 * the type's extension. When the storage is the default one, these files sit in
 * pub<publicationId>/dcp/<type base folder>/. Otherwise they sit directly in the storage location.
 * Writes and deletes hand a path relative to the publication root to the FSBaseDAO persist and
 * remove methods. Reads build the absolute file from the same root and folder, so getRelativePath
 * and getDefaultDCPLocation must always yield the same directory. findAll finds files by listing
 * that directory, and getComponentPresentation builds the file name from both ids.
 */
package com.telmerex.storage.filesystem;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The filesystem implementation of {@link LocationBasedComponentPresentationDAO}.
 * 
 * LOCATION : <i>publicationLocation</i>/dcp/<i>typeFolder</i>/dcp<i>templateId</i>_<i>componentId</i><i>extension</i>
 * for the default storage, otherwise dcp<i>templateId</i>_<i>componentId</i><i>extension</i> directly under the storage location.
 * 
 */
public class FSComponentPresentationDAO extends FSBaseDAO implements LocationBasedComponentPresentationDAO {

  private static final Logger LOG = LoggerFactory.getLogger(FSComponentPresentationDAO.class);

  /**
   * The folder name and the file-name prefix are both "dcp", but they play different roles.
   * Changing one does not change the other.
   */
  private static final String CP_FOLDER_NAME = "dcp";
  private static final String CP_FILE_NAME_SUFFIX = "dcp";
  private static final String CP_FILE_NAME_IDS_SEPARATOR = "_";

  public FSComponentPresentationDAO(String storageId, String storageName, File storageLocation, FSEntityManager entityManager) {
    super(storageId, storageName, storageLocation, entityManager);
  }

  public FSComponentPresentationDAO(String storageId, String storageName, File storageLocation) {
    super(storageId, storageName, storageLocation);
  }

  @Override
  public void create(ComponentPresentation itemToCreate, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
    // The relative path depends only on the ids and the type, not on the publication. The
    // publication picks the root directory later, inside FSBaseDAO.persist.
    String relativePath = getRelativePath(itemToCreate.getComponentId(), itemToCreate.getTemplateId(), componentPresentationType);
    // Which persist overload runs depends on the type of getContent(). Without an entity manager,
    // FSBaseDAO creates any missing parent folders on the stream path it reaches.
    super.persist(itemToCreate.getContent(), itemToCreate.getPublicationId(), relativePath);
  }

  @Override
  public void update(ComponentPresentation itemToUpdate, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
    // update overwrites the existing file
    create(itemToUpdate, componentPresentationType);
  }

  @Override
  public void remove(ComponentPresentation itemToRemove, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
    // Delegates to the id-based overload, so both remove entry points delete the same file.
    remove(itemToRemove.getPublicationId(), itemToRemove.getComponentId(), itemToRemove.getTemplateId(), componentPresentationType);
  }

  /**
   * Note: this is an expensive operation as the item count is unknown. Use
   * {@link #getComponentPresentation(int, int, int, ComponentPresentationTypeEnum)} for better performance.
   */
  @Override
  public Collection<ComponentPresentation> findAll(final int publicationId, final int componentId, final ComponentPresentationTypeEnum cpType)
      throws StorageException {
    // DCP
    // - folder for dcp
    // - subFolders in dcp structured by persistence type
    // - dcp file

    Path cpFolder = Paths.get(getDefaultDCPLocation(publicationId, cpType));

    final Collection<ComponentPresentation> matchingComponentPresentations = new ArrayList<>();

    // The filter keeps only names ending in "_" + componentId + extension. For component 34 it
    // matches "dcp12_34" plus the extension. It does not match "dcp12_134", because the character
    // before 34 must be the separator.
    try (DirectoryStream<Path> cpFiles = Files.newDirectoryStream(cpFolder,
        path -> path != null && path.getFileName().toString()
            .endsWith(CP_FILE_NAME_IDS_SEPARATOR + componentId + cpType.getExtension()))) {
      cpFiles.forEach(path -> {
            final String filename = path.getFileName().toString();
            // Takes the text between the three-character "dcp" prefix and the first "_" as the
            // template id, so "dcp12_34" gives 12. This relies on every matching name having that
            // form.
            final int templateId = Integer.parseInt(filename.substring(CP_FILE_NAME_SUFFIX.length(), filename.indexOf(CP_FILE_NAME_IDS_SEPARATOR)));
            ComponentPresentation componentPresentation;
            try {
              componentPresentation = readComponentPresentation(path.toFile(), publicationId, componentId, templateId);
              if (componentPresentation != null) {
                matchingComponentPresentations.add(componentPresentation);
              }
            } catch (StorageException e1) {
              // A file that fails to read is logged and skipped, and the remaining matches are
              // still collected.
              LOG.error("The operation could not be performed.", e1);
            }
          });

    } catch (IOException e) {
      // If the folder cannot be listed, for example when it has never been created, the failure is
      // only logged. The method then returns an empty collection instead of throwing.
      LOG.warn("Could not list directory contents " + cpFolder.toAbsolutePath() + ".", e);
    }

    return matchingComponentPresentations;
  }

  @Override
  public ComponentPresentation getComponentPresentation(int publicationId, int componentId, int templateId, ComponentPresentationTypeEnum componentPresentationType)
      throws StorageException {
    // Builds the expected file name from both ids, so no directory listing is needed, unlike
    // findAll.
    File componentPresentationFile = getFile(publicationId, componentId, templateId, componentPresentationType);
    LOG.debug("Reading component presentation from: " + componentPresentationFile.getAbsolutePath());

    return readComponentPresentation(componentPresentationFile, publicationId, componentId, templateId);
  }

  private ComponentPresentation readComponentPresentation(File componentPresentationFile, int publicationId, int componentId, int templateId)
      throws StorageException {
    // A null or missing file yields null rather than an exception. Callers must therefore treat
    // null as "not stored".
    if (componentPresentationFile != null && componentPresentationFile.exists()) {

      byte[] content;
      try {
        content = Files.readAllBytes(componentPresentationFile.toPath());
      } catch (IOException e) {
        String message = "Error reading Component Presentation file " + componentPresentationFile.getAbsolutePath();
        LOG.error(message, e);
        // The read failure is both logged and rethrown, so callers still see it as a
        // StorageException.
        throw new StorageException(message, e);
      }
      if (content == null) {
        return null;
      }

      return createComponentPresentation(publicationId, componentId, templateId, content);
    }

    return null;
  }

  private ComponentPresentation createComponentPresentation(int publicationId, int componentId, int templateId, byte[] content) throws StorageException {
    ComponentPresentation foundCP = new ComponentPresentation();
    // The namespace is the DAO's own, not one stored in the file. The file holds only the raw
    // content bytes.
    foundCP.setNamespaceId(getNamespaceId());
    foundCP.setPublicationId(publicationId);
    foundCP.setComponentId(componentId);
    foundCP.setTemplateId(templateId);
    foundCP.setContent(content);
    return foundCP;
  }

  @Override
  public void remove(int publicationId, int componentId, int templateId, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
    String relativePath = getRelativePath(componentId, templateId, componentPresentationType);
    // Without an entity manager, FSBaseDAO.remove also prunes empty subfolders under the
    // publication root after the deletion.
    super.remove(publicationId, relativePath);
  }

  @Override
  public String getFileLocation(ComponentPresentation componentPresentation, ComponentPresentationTypeEnum componentPresentationType) {
    String fileLocation;
    File componentPresentationFile;
    try {
      componentPresentationFile = getFile(componentPresentation.getPublicationId(),
          componentPresentation.getComponentId(),
          componentPresentation.getTemplateId(),
          componentPresentationType);
      fileLocation = componentPresentationFile.getAbsolutePath();
    } catch (StorageException e) {
      LOG.debug("getFileLocation(): Could not get location for componentPresentation: " + componentPresentation, e);
      // A location that cannot be resolved is reported as an empty string, not an exception, so
      // callers must check for "".
      fileLocation = "";
    }
    return fileLocation;
  }

  private File getFile(int publicationId, int componentId, int templateId, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
    String location = getDefaultDCPLocation(publicationId, componentPresentationType);
    LOG.debug("FSComponentPresentationDAO.getFile(): Location found: " + location);
    return new File(location, CP_FILE_NAME_SUFFIX + templateId + CP_FILE_NAME_IDS_SEPARATOR + componentId + componentPresentationType.getExtension());
  }

  /**
   * For publication 5 in default storage, this gives <storage location>/pub5/dcp/<type base
   * folder>. In non-default storage it is just the storage location, with no per-type subfolder.
   */
  private String getDefaultDCPLocation(int publicationId, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
    LOG.debug("Retrieving default data location for publication: " + publicationId);
    LOG.debug("Looking for location for component presentation type: " + componentPresentationType);

    File storageLocation = getStorageLocation(publicationId);
    File dcpLocation;

    if (isDefault()) {
      dcpLocation = new File(storageLocation, CP_FOLDER_NAME + File.separator + componentPresentationType.getBaseFolderName());
    } else {
      dcpLocation = storageLocation;
    }

    return dcpLocation.toString();
  }

  /**
   * Yields a path relative to getStorageLocation(publicationId). In default storage this is
   * "dcp/<base folder>/dcp12_34" plus the extension; otherwise it is only the file name.
   */
  private String getRelativePath(int componentId, int templateId, ComponentPresentationTypeEnum componentPresentationType) {

    StringBuilder relativeDCPPath;
    if (isDefault()) {
      relativeDCPPath = new StringBuilder(CP_FOLDER_NAME);
      // Uses the platform separator, like the File-based read path. This keeps the written
      // location equal to the one getFile builds.
      relativeDCPPath.append(File.separatorChar);
      relativeDCPPath.append(componentPresentationType.getBaseFolderName());
      relativeDCPPath.append(File.separatorChar);
    } else {
      relativeDCPPath = new StringBuilder();
    }

    relativeDCPPath.append(CP_FILE_NAME_SUFFIX);
    relativeDCPPath.append(templateId);
    relativeDCPPath.append(CP_FILE_NAME_IDS_SEPARATOR);
    relativeDCPPath.append(componentId);
    relativeDCPPath.append(componentPresentationType.getExtension());

    return relativeDCPPath.toString();

  }

}
