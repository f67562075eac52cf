package com.telmerex.broker.componentpresentations;

import com.telmerex.broker.StorageException;
import com.telmerex.dcp.ComponentPresentation;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.caching.CachedComponentPresentationDAO;
import com.telmerex.storage.dao.ComponentPresentationDAO;
import com.telmerex.storage.filesystem.FSComponentPresentationDAO;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.storage.persistence.JPAComponentPresentationDAO;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;
import com.telmerex.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for the component presentation homes. A subclass fixes the presentation type, and that type
 * selects the DAO by its extension and filters every query. Each operation looks up the DAO bound
 * to the transaction id of the current thread, so calls on one thread share that transaction's
 * DAO.
 */
@Deprecated
public abstract class ComponentPresentationHomeBaseLegacy implements ComponentPresentationHome {
    private static Logger log = LoggerFactory.getLogger(ComponentPresentationHomeBaseLegacy.class);
    protected static final String DCP = "dcp";

    protected abstract String getFileExtension();

    protected abstract ComponentPresentationTypeEnum getComponentPresentationType();

    /**
     * Finds the collection of <code>ComponentPresentation</code> items belonging to a Component.
     *
     * @param publicationId  the ID of the publication the Component belongs to
     * @param componentId  the ID of the Component
     * @param fileExtension ignored
     * @return collection of <code>ComponentPresentation</code> items, which is empty if there are no matches.
     * @throws StorageException if an error occurs
     */
    public Collection<ComponentPresentation> findAll(int publicationId, int componentId, String fileExtension)
            throws StorageException {
        // The type comes from getComponentPresentationType, not from the passed extension. Callers
        // cannot widen or change the type here.
        return findAll(publicationId, componentId);
    }

    @Override
    public Collection<ComponentPresentation> findAll(int publicationId, int componentId) throws StorageException {
        // The DAO is looked up on every call rather than stored in a field, because the
        // transaction id can differ between calls and threads.
        ComponentPresentationDAO cpDAO = (ComponentPresentationDAO) StorageManagerFactory.getDAOForTransaction(publicationId,
                StorageTypeMapping.COMPONENT_PRESENTATION, getComponentPresentationType().getExtension(),
                LocalThreadTransaction.getTransactionId());
        ComponentPresentationTypeEnum cpType = getComponentPresentationType();
        Collection<com.telmerex.storage.ComponentPresentation> componentPresentations = cpDAO.findAll(publicationId,
                componentId, cpType);
        Collection<ComponentPresentation> result = new ArrayList<>();
        for (com.telmerex.storage.ComponentPresentation cp : componentPresentations) {
            // The location depends on the backend, so a list may mix paths, empty strings or nulls
            // across different homes.
            String fileLocation = getFileLocation(cpDAO, cp, cpType);
            result.add(MapperFactory.mapComponentPresentation(null, cp, cpType, fileLocation));
        }
        return result;
    }

    @Override
    public void remove(int publicationId, int componentId, int componentTemplateId) throws StorageException {
        ComponentPresentationDAO cpDAO = (ComponentPresentationDAO) StorageManagerFactory.getDAOForTransaction(publicationId,
                StorageTypeMapping.COMPONENT_PRESENTATION, getComponentPresentationType().getExtension(),
                LocalThreadTransaction.getTransactionId());
        cpDAO.remove(publicationId, componentId, componentTemplateId, getComponentPresentationType());
    }

    @Override
    public void create(ComponentPresentation componentPresentation) throws StorageException {
        ComponentPresentationDAO cpDAO = (ComponentPresentationDAO) StorageManagerFactory.getDAOForTransaction(componentPresentation.getPublicationId(),
                StorageTypeMapping.COMPONENT_PRESENTATION, getComponentPresentationType().getExtension(),
                LocalThreadTransaction.getTransactionId());
        cpDAO.create(MapperFactory.mapComponentPresentation(componentPresentation), getComponentPresentationType());
    }

    @Override
    public void update(ComponentPresentation componentPresentation) throws StorageException {
        // Update is a plain create. Whatever the DAO's create does with an existing key is what an
        // update does.
        create(componentPresentation);
    }

    protected String getContent(File file) throws StorageException {
        return getContent(file, false);
    }

    /**
     * Returns null when the file is null or missing, instead of failing. Read errors are logged
     * and rethrown as StorageException. The file is read as UTF-8 unless the platform default
     * encoding is requested.
     */
    protected String getContent(File file, boolean usePlatformDefaultEncoding) throws StorageException {
        if ((file != null) && file.exists()) {
            String content = null;
            try {
                if (!usePlatformDefaultEncoding) {
                    content = FileUtils.readUTF8File(file);
                } else {
                    content = FileUtils.readFile(file);
                }
            } catch (IOException e) {
                log.error("Error reading Component Presentation file " + file.getAbsolutePath(), e);
                throw new StorageException("Error reading Component Presentation file " + file.getAbsolutePath(), e);
            }
            return content;
        }
        return null;
    }

    /**
     * Finds the collection of <code>ComponentPresentation</code> items belonging to a Component.
     *
     * @param publicationId  the ID of the publication the Component belongs to
     * @param componentId  the ID of the Component
     * @param fileExtension extension of the ComponentPresentation items.
     * @return collection of <code>ComponentPresentation</code> items, which is empty if there are no matches.
     * @throws StorageException if an error occurs
     */
    public Collection<ComponentPresentation> findAllComponentPresentations(int publicationId, int componentId,
                                                                           String fileExtension) throws StorageException {
        // The extension is passed on but ignored, so this returns the same result as the
        // two-argument form.
        return findAll(publicationId, componentId, fileExtension);
    }

    /**
     * Finds the collection of <code>ComponentPresentation</code> items belonging to a Component.
     *
     * @param publicationId  the ID of the publication the Component belongs to
     * @param componentId  the ID of the Component
     * @return collection of <code>ComponentPresentation</code> items, which is empty if there are no matches.
     * @throws StorageException if an error occurs
     */
    @Override
    public Collection<ComponentPresentation> findAllComponentPresentations(int publicationId, int componentId)
            throws StorageException {
        return findAll(publicationId, componentId);
    }

    @Override
    public ComponentPresentation getComponentPresentation(int publicationId, int componentId, int templateId)
            throws StorageException {
        ComponentPresentationDAO cpDAO = (ComponentPresentationDAO) StorageManagerFactory.getDAOForTransaction(publicationId,
                StorageTypeMapping.COMPONENT_PRESENTATION, getComponentPresentationType().getExtension(),
                LocalThreadTransaction.getTransactionId());

        com.telmerex.storage.ComponentPresentation cp = cpDAO.getComponentPresentation(publicationId, componentId, templateId,
                getComponentPresentationType());
        // cp may be null when nothing is found. For a file system DAO, getFileLocation then
        // returns an empty string rather than failing.
        String fileLocation = getFileLocation(cpDAO, cp, getComponentPresentationType());

        return MapperFactory.mapComponentPresentation(null, cp, getComponentPresentationType(), fileLocation);
    }

    /**
     * File system backends give the file path, JPA gives null, and any other backend, or a file
     * system one with no presentation, gives an empty string.
     */
    private String getFileLocation(ComponentPresentationDAO cpDAO, com.telmerex.storage.ComponentPresentation tempCP,
                                   ComponentPresentationTypeEnum cpType) {
        String fileLocation = "";
        // The caching wrapper hides the backend type, so it is unwrapped first. Without this, a
        // cached file system DAO would always yield an empty string.
        if (cpDAO instanceof CachedComponentPresentationDAO) {
            cpDAO = (ComponentPresentationDAO) ((CachedComponentPresentationDAO) cpDAO).getCachedDAO();
        }
        if ((cpDAO instanceof FSComponentPresentationDAO) && (tempCP != null)) {
            fileLocation = ((FSComponentPresentationDAO) cpDAO).getFileLocation(tempCP, cpType);
        }
        if (cpDAO instanceof JPAComponentPresentationDAO) {
            fileLocation = null;
        }
        return fileLocation;
    }

}
