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
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * File system backed implementation for storing ComponentPresentationMeta.
 * Filepath: componentpresentationmeta/componentTemplateId_componentId.xml
 *
 */
public class FSComponentPresentationMetaDAO extends FSBaseDAO implements ComponentPresentationMetaDAO {

    private static final Logger LOG = LoggerFactory.getLogger(FSComponentPresentationMetaDAO.class);
    private static final String DEFAULT_FOLDER_NAME = "componentpresentationmeta";
    private static final String FILE_EXTENSION = ".xml";
    private FSEntityManager entityManager;
    /**
     * Matches only names of the form templateId_componentId.xml with decimal ids, so findAll
     * ignores any other file in the folder.
     */
    private static final String CPM_FILE_NAME_PATTERN = "(\\d+)_(\\d+).xml";

    private final Pattern pattern;
    private FSItemDAO itemDAO;

    public FSComponentPresentationMetaDAO(String storageId, String storageName, File storageLocation,
            FSEntityManager entityManager) {
        // The item DAO gets the same storage arguments, so template metas are looked up in the
        // same storage as the presentation metas.
        super(storageId, storageName, storageLocation, entityManager);
        this.itemDAO = new FSItemDAO(storageId, storageName, storageLocation, entityManager);
        pattern = Pattern.compile(CPM_FILE_NAME_PATTERN);
        this.entityManager = entityManager;
    }

    /**
     * This constructor leaves entityManager null, so reads never check for removals made in the
     * current transaction.
     */
    public FSComponentPresentationMetaDAO(String storageId, String storageName, File storageLocation) {
        super(storageId, storageName, storageLocation);
        this.itemDAO = new FSItemDAO(storageId, storageName, storageLocation);
        pattern = Pattern.compile(CPM_FILE_NAME_PATTERN);
    }
    
    @Override
    public void setDefault(boolean isDefault) {
        // Keeps the item DAO's default flag in step, since template metas for the eager fetch and
        // the priority lookups come from it.
        super.setDefault(isDefault);
        itemDAO.setDefault(isDefault);
    }
    
    @Override
    public void remove(int publicationId, int componentId, int templateId) throws StorageException {
        String relativePath = getRelativePath(componentId, templateId);
        super.remove(publicationId, relativePath);
    }
    
    public void create(ComponentPresentationMeta componentPresentationMeta) throws StorageException {
        // The file name comes from the component and template ids; the publication id only selects
        // the storage folder.
        String relativePath = getRelativePath(componentPresentationMeta.getComponentId(), componentPresentationMeta.getTemplateId());
        Document cpmDocument = XMLComponentPresentationMetaWriter.getAsDocument(componentPresentationMeta);
        super.persist(cpmDocument, componentPresentationMeta.getPublicationId(), relativePath);
    }    

    /**
     * Storing always deletes and then recreates the file. If writing fails after the remove, no
     * file remains for this key.
     */
    private void update(ComponentPresentationMeta componentPresentationMeta) throws StorageException { 
        remove(componentPresentationMeta.getPublicationId(), componentPresentationMeta.getComponentId(), componentPresentationMeta.getTemplateId());
        create(componentPresentationMeta);
    }

    @Override
    public void store(ComponentPresentationMeta componentPresentationMeta) throws StorageException {
        update(componentPresentationMeta);
    }
    
    /**
     * Returns null for a null or missing file, or for one removed in the current transaction. A
     * file the reader cannot parse is deleted before the exception is rethrown, so a later read of
     * it returns null.
     */
    private ComponentPresentationMeta readFromFile(File file, int publicationId) throws StorageException {
        boolean removedInTransaction = false;
        if (entityManager != null) {
            removedInTransaction = entityManager.isRemoved(file);
        }
        if (file != null && file.exists() && !removedInTransaction) {
            try {
                ComponentPresentationMeta componentPresentationMeta = XMLComponentPresentationMetaReader.readFromFile(file, publicationId);
                if (componentPresentationMeta != null) {
                    // A missing or unreadable template meta does not fail the read; the meta is
                    // returned without it.
                    try {
                        TemplateMeta templateMeta = (TemplateMeta) itemDAO.findByPrimaryKey(publicationId, componentPresentationMeta.getTemplateId());
                        componentPresentationMeta.setTemplateMeta(templateMeta);
                    } catch (StorageException e) {
                      LOG.error("Unable to eager fetch template meta.", e);
                    }
                }

                return componentPresentationMeta;
            } catch (StorageException e) {
                String errorMessage = "Corrupt component presentation meta data found on on file system, file " + file.getAbsolutePath() + " will be removed";
                LOG.error(errorMessage, e);
                FileUtils.removeFile(file);
                throw new StorageException(errorMessage, e);
            }
        }
        return null;
    }

    @Override
    public ComponentPresentationMeta findByPrimaryKey(int publicationId, int componentId, int templateId) throws StorageException {
        File file = getFile(publicationId, componentId, templateId);

        return readFromFile(file, publicationId);
    }

    @Override
    public List<ComponentPresentationMeta> findByComponent(int publicationId, int componentId) throws StorageException {
        List<ComponentPresentationMeta> retrieved = new ArrayList<>();
        File folder = getStorageLocation(publicationId);
        File cpmFolder = new File(folder, DEFAULT_FOLDER_NAME);

        // A missing folder gives an empty list, but a folder that cannot be listed is an error.
        if (cpmFolder.isDirectory()) {
            // Filter to only grab files for this component
            FilenameFilter filter = new FileExtensionFilter("_" + componentId + FILE_EXTENSION);

            File[] files = cpmFolder.listFiles(filter);
            if (files == null) {
                throw new StorageException("Could not read ComponentPresentation metadata, using folder " + cpmFolder.getAbsolutePath());
            }

            for (File file : files) {

                // One corrupt file throws and aborts the whole lookup, after that file has been
                // deleted.
                ComponentPresentationMeta current = readFromFile(file, publicationId);

                if (current != null) {
                    retrieved.add(current);
                }
            }
        }

        return retrieved;
    }

    @Override
    public List<ComponentPresentationMeta> findByTemplate(int publicationId, final int templateId) throws StorageException {
        List<ComponentPresentationMeta> retrieved = new ArrayList<>();
        File folder = getStorageLocation(publicationId);
        File cpmFolder = new File(folder, DEFAULT_FOLDER_NAME);

        if (cpmFolder.isDirectory()) {
            // Filter to only grab files for this template
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    // For template 7 this accepts "7_42.xml" but not "17_42.xml", because the
                    // prefix includes the underscore.
                    return name.startsWith(templateId + "_") && name.endsWith(FILE_EXTENSION);
                }
            };

            File[] files = cpmFolder.listFiles(filter);
            if (files == null) {
                throw new StorageException("Could not read ComponentPresentation metadata, using folder " + cpmFolder.getAbsolutePath());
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

    @Override
    public List<ComponentPresentationMeta> findAll(int publicationId) throws StorageException {
        File metaFolder = super.getStorageLocation(publicationId);
        File cpmFolder = new File(metaFolder, DEFAULT_FOLDER_NAME);
        List<ComponentPresentationMeta> retrieved = new ArrayList<>();

        // There is no isDirectory check here. listFiles returns null when the folder is missing or
        // unreadable, and that gives an empty list rather than an error.
        File[] files = cpmFolder.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // getName drops any path part, so only the bare file name is tested.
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

    /**
     * Must build the same name as getRelativePath, with the template id first and then the
     * component id.
     */
    protected File getFile(int publicationId, int componentId, int componentTemplateId) {
        File folder = super.getStorageLocation(publicationId);
        File cpmFolder = new File(folder, DEFAULT_FOLDER_NAME);
        return new File(cpmFolder, componentTemplateId + "_" + componentId + ".xml");
    }

    /**
     * The arguments come component first, but the name puts the template first: component 42 with
     * template 7 gives "componentpresentationmeta/7_42.xml".
     */
    private String getRelativePath(int componentId, int componentTemplateId) {
        String relativePath = DEFAULT_FOLDER_NAME + File.separatorChar + componentTemplateId + "_" + componentId + FILE_EXTENSION;
        return relativePath;
    }

    public String getDefaultFolderName() {
        return DEFAULT_FOLDER_NAME;
    }

    /**
     * Get the Component presentation meta that has highest priority based on the priority found in the respective
     * Template meta.
     *
     *
     * @param publicationId id of publication to search in
     * @param componentId   component id to find
     * @return ComponentPresentationMeta object if found, null otherwise
     */
    @Override
    public ComponentPresentationMeta getComponentPresentationWithHighestPriority(int publicationId, int componentId) throws StorageException {
        List<ComponentPresentationMeta> componentPresentationMetas = findByComponent(publicationId, componentId);

        ComponentPresentationMeta bestMatch = null;
        Integer highestPriority = null;

        // Presentations whose template meta is missing are skipped, and null is returned when none
        // remain.
        for (ComponentPresentationMeta componentPresentationMeta : componentPresentationMetas) {
            TemplateMeta templateMeta = (TemplateMeta) itemDAO.findByPrimaryKey(publicationId, componentPresentationMeta.getTemplateId());
            if (templateMeta == null) {
                continue;
            }

            // The strict comparison below keeps the first one seen on a tie. listFiles gives no
            // ordering, so ties go to whichever file was listed first.
            if (bestMatch == null) {
                bestMatch = componentPresentationMeta;
                highestPriority = templateMeta.getPriority();
            } else if (templateMeta.getPriority() > highestPriority) {
                bestMatch = componentPresentationMeta;
                highestPriority = templateMeta.getPriority();
            }
        }

        return bestMatch;
    }

    /**
     * Get the Component presentation meta that has lowest priority based on the priority found in the respective
     * Template meta.
     *
     *
     * @param publicationId id of publication to search in
     * @param componentId   component id to find
     * @return ComponentPresentationMeta object if found, null otherwise
     */ 
    @Override
    public ComponentPresentationMeta getComponentPresentationWithLowestPriority(int publicationId, int componentId) throws StorageException {
        List<ComponentPresentationMeta> componentPresentationMetas = findByComponent(publicationId, componentId);

        ComponentPresentationMeta bestMatch = null;
        Integer lowerPriority = null;

        for (ComponentPresentationMeta componentPresentationMeta : componentPresentationMetas) {
            TemplateMeta templateMeta = (TemplateMeta) itemDAO.findByPrimaryKey(publicationId, componentPresentationMeta.getTemplateId());
            if (templateMeta == null) {
                continue;
            }

            // Mirrors the highest-priority search with a strict less-than, so ties again keep the
            // first file listed.
            if (bestMatch == null) {
                bestMatch = componentPresentationMeta;
                lowerPriority = templateMeta.getPriority();
            } else if (templateMeta.getPriority() < lowerPriority) {
                bestMatch = componentPresentationMeta;
                lowerPriority = templateMeta.getPriority();
            }
        }

        return bestMatch;
    }

    /**
     * Gets the component presentation which has the same priority as the one passed in.
     * The priority should be exactly the same as one or more template metas inside a publication otherwise
     * no result will be returned.
     *
     * @param publicationId id of publication to look in
     * @param componentId   id of the component
     * @param priority      the priority of the template which is used to search the component presentation
     * @return The component presentation meta which has the priority as specified
     */
    @Override
    public ComponentPresentationMeta getComponentPresentationWithPriority(int publicationId, int componentId, int priority) throws StorageException {
        List<ComponentPresentationMeta> componentPresentationMetas = findByComponent(publicationId, componentId);
        // Returns the first match in listing order, and that order is unspecified when several
        // templates share the priority.
        for (ComponentPresentationMeta componentPresentationMeta : componentPresentationMetas) {
            TemplateMeta templateMeta = (TemplateMeta) itemDAO.findByPrimaryKey(publicationId, componentPresentationMeta.getTemplateId());
            if (templateMeta != null && templateMeta.getPriority() == priority) {
                return componentPresentationMeta;
            }
        }

        return null;
    }

    /**
     * Gets the component presentation which has the same output format as the one passed in.
     * The output format should be exactly the same as one or more output format of template metas inside a publication otherwise
     * no result will be returned.
     *
     * @param publicationId id of publication to look in
     * @param componentId   id of the component
     * @param format        the output format of the template which is used to search the component presentation
     * @return The component presentation meta which has the output format as specified
     */
    @Override
    public ComponentPresentationMeta getComponentPresentationWithOutputFormat(int publicationId, int componentId, String format) throws StorageException {
        List<ComponentPresentationMeta> componentPresentationMetas = findByComponent(publicationId, componentId);
        for (ComponentPresentationMeta componentPresentationMeta : componentPresentationMetas) {
            TemplateMeta templateMeta = (TemplateMeta) itemDAO.findByPrimaryKey(publicationId, componentPresentationMeta.getTemplateId());
            // A null format never matches. Template metas are fetched again here even though
            // readFromFile already attached them.
            if (templateMeta != null && templateMeta.getOutputFormat().equals(format)) {
                return componentPresentationMeta;
            }
        }

        return null;
    }

}
