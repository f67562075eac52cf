package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ComponentPresentation;
import com.telmerex.storage.dao.ComponentPresentationDAO;
import com.telmerex.storage.util.ComponentPresentationTypeEnum;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * This class provides a concrete implementation of the {@link ComponentPresentationDAO} using the Java Persistence API
 * (JPA).
 *
 */
@Component("JPAComponentPresentationDAO")
@Scope("prototype")
public class JPAComponentPresentationDAO extends JPABaseDAO implements ComponentPresentationDAO {

    /**
     * Lookups are scoped by this DAO's namespace id as well as the publication, component and
     * template ids.
     */
    private static final Logger LOG = LoggerFactory.getLogger(JPAComponentPresentationDAO.class);

    /**
     * Creates the DAO for the given storage
     *
     * @param storageId
     *            - Name of the storage registered in configuration
     * @param entityManagerFactory
     *            - Factory for accessing the db
     * @param storageType
     *            - The type of the requested storage
     */
    public JPAComponentPresentationDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageType) {
        super(storageId, entityManagerFactory, storageType);
    }

    // Variant that reuses an existing EntityManager
    public JPAComponentPresentationDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageType) {
        super(storageId, entityManagerFactory, entityManager, storageType);
    }

    /**
     * Creates a component presentation within the storage for publication
     *
     * @param itemToCreate
     *            - Component Presentation to create within storage
     * @param componentPresentationType
     *            - The component presentation type to create
     * @throws StorageException
     *             - on failure to create the component presentation
     */
    @Override
    public void create(ComponentPresentation itemToCreate, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
        super.create(itemToCreate);
    }

    /**
     * Update a component presentation within the storage
     *
     * @param itemToUpdate
     *            - Component Presentation to update in storage
     * @param componentPresentationType
     *            - The component presentation type to update
     * @throws StorageException
     *             - on failure to update the component presentation
     */
    @Override
    public void update(ComponentPresentation itemToUpdate, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
        super.update(itemToUpdate);
    }

    /**
     * Remove a component presentation within the storage
     *
     * @param itemToRemove
     *            - Component Presentation to remove from storage
     * @param componentPresentationType
     *            - The component presentation type to remove
     * @throws StorageException
     *             - on failure to remove the component presentation
     */
    @Override
    public void remove(ComponentPresentation itemToRemove, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
        // Removal goes by the item's publication, component and template ids only. The row is read
        // again and that instance is removed, so the other fields of itemToRemove play no part.
        remove(itemToRemove.getPublicationId(), itemToRemove.getComponentId(), itemToRemove.getTemplateId(), componentPresentationType);
    }

    /**
     * Retrieves a component presentation from storage
     *
     * @param publicationId
     *            - Primary publication identifier
     * @param componentId
     *            - Primary component identifier
     * @param templateId
     *            - Primary template identifier
     * @param componentPresentationType
     *            - The component presentation type to retrieve
     * @return The component presentation or {@code null} if it is not found
     * @throws StorageException - on failure to retrieve the component presentation
     */
    @Override
    public ComponentPresentation getComponentPresentation(int publicationId, int componentId, int templateId, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
      // Namespace comes from this DAO's getNamespaceId(), not from the caller.
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("namespaceId", this.getNamespaceId());
      params.put("publicationId", publicationId);
      params.put("componentId", componentId);
      params.put("templateId", templateId);

      // Returns null when no row matches all four keys.
      return (ComponentPresentation) executeQuerySingleResult("FROM ComponentPresentation cp WHERE cp.publicationId = :publicationId AND cp.namespaceId = :namespaceId AND cp.componentId = :componentId AND cp.templateId = :templateId", params);
    }

    /**
     * Retrieves all component presentations for the specified primary publication and component identifiers
     *
     * @param publicationId
     *            - Primary publication identifier
     * @param componentId
     *            - Primary component identifier
     * @param componentPresentationType
     *            - The component presentation type to retrieve
     * @return The component presentations found
     * @throws StorageException - on failure to retrieve the component presentations
     */
    @Override
    public Collection<ComponentPresentation> findAll(int publicationId, int componentId, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
      // Covers every template of the component within the namespace and publication. The
      // collection may be empty.
      Map<String, Object> params = new HashMap<String, Object>();
      params.put("namespaceId", this.getNamespaceId());
      params.put("publicationId", publicationId);
      params.put("componentId", componentId);

      return this.executeQueryListResult("FROM ComponentPresentation cp WHERE cp.namespaceId = :namespaceId AND cp.publicationId = :publicationId AND cp.componentId = :componentId", params);
    }

    /**
     * Removes a component presentation from the specified publication in storage.
     *
     * @param publicationId
     *            - Primary publication identifier
     * @param componentId
     *            - Primary component identifier
     * @param componentTemplateId
     *            - Primary component template identifier
     * @param componentPresentationType
     *            - The component presentation type to remove
     * @throws StorageException - on failure to remove the component presentations
     */
    @Override
    public void remove(int publicationId, int componentId, int componentTemplateId, ComponentPresentationTypeEnum componentPresentationType) throws StorageException {
          
        // The row is looked up first, so a missing presentation is only logged and never passed to
        // the base remove.
        ComponentPresentation foundComponentPresentation = getComponentPresentation(publicationId, componentId, componentTemplateId, componentPresentationType);
        if (foundComponentPresentation != null) {
            LOG.debug("Removing component presentation from storage.");
            super.remove(foundComponentPresentation);
        }
        else {
            // Not an error. The call returns normally without removing anything.
            LOG.debug("Could not find component presentation to remove from storage.");
        }
    }
}
