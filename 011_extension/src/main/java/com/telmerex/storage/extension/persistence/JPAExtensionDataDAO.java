/*
 * JPA-backed ExtensionDataDAO that scopes every read and write to the namespace reported by the
 * base class. store stamps that namespace onto the entity before creating it, and each query
 * filters on it alongside the publication id. Lookups are HQL strings with named parameters,
 * passed to the base class's single-result or list-result helpers. remove resolves the entity
 * again through findByPrimaryKey before deleting it. Spring's prototype scope gives each lookup of
 * this bean a new instance.
 */
package com.telmerex.storage.extension.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.extension.dao.ExtensionDataDAO;
import com.telmerex.storage.extension.model.ExtensionData;
import com.telmerex.storage.persistence.JPABaseDAO;
import com.telmerex.storage.persistence.QueryParamBuilder;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * JPA specific implementation of ExtensionDataDAO interface.
 */
@Component("JPAExtensionDataDAO")
@Scope("prototype")
public class JPAExtensionDataDAO extends JPABaseDAO implements ExtensionDataDAO {

    private static final Logger LOG = LoggerFactory.getLogger(JPAExtensionDataDAO.class);

    public JPAExtensionDataDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, entityManagerFactory, storageName);
    }

    public JPAExtensionDataDAO(String storageId, EntityManagerFactory entityManagerFactory,
                               EntityManager entityManager, String storageName) {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }

    /** {@inheritDoc} */
    @Override
    public ExtensionData store(ExtensionData extensionData) throws StorageException {
        LOG.debug("Storing ExtensionData: {}", extensionData);
        // Any namespace already set on the entity is overwritten, so callers cannot store into a
        // different namespace through this DAO.
        extensionData.setNamespaceId(getNamespaceId());
        return (ExtensionData) super.create(extensionData);
    }

    /** {@inheritDoc} */
    @Override
    public ExtensionData findByPrimaryKey(int publicationId, String objectKey) throws StorageException {
        LOG.debug("Retrieving ExtensionData by publicationId: {}, objectKey: {}.", publicationId, objectKey);

        // Namespace, publication and object key together pick out one row, and the interface
        // promises null when none matches.
        String query = "from ExtensionData ed where ed.namespaceId=:namespaceId and ed.publicationId=:publicationId "
                + "and ed.objectKey=:objectKey";

        return (ExtensionData) executeQuerySingleResult(query,
                QueryParamBuilder.useParam("namespaceId", getNamespaceId())
                                 .andParam("publicationId", publicationId)
                                 .andParam("objectKey", objectKey));
    }

    /** {@inheritDoc} */
    @Override
    public List<ExtensionData> findByPublication(int publicationId) throws StorageException {
        String query = "from ExtensionData ed where ed.namespaceId=:namespaceId and ed.publicationId=:publicationId";
        return executeQueryListResult(query,
                QueryParamBuilder.useParam("namespaceId", getNamespaceId())
                                 .andParam("publicationId", publicationId));
    }

    /** {@inheritDoc} */
    @Override
    public List<ExtensionData> findByPublicationAndObjectType(int publicationId, String objectType) throws StorageException {
        String query = "from ExtensionData ed where ed.namespaceId=:namespaceId and ed.publicationId=:publicationId "
                + "and ed.objectKey like :objectType";
        // The prefix becomes a LIKE pattern by appending %, so an objectType of "page" matches
        // keys such as "page42" as well as "page" itself.
        return executeQueryListResult(query,
                QueryParamBuilder.useParam("namespaceId", getNamespaceId())
                        .andParam("publicationId", publicationId)
                        .andParam("objectType", objectType + '%'));
    }

    /** {@inheritDoc} */
    @Override
    public void remove(ExtensionData extensionData) throws StorageException {
        LOG.debug("Removing ExtensionData: {}.", extensionData);

        if (extensionData != null) {
            // The entity is looked up again under this DAO's namespace, so any namespace on the
            // argument is ignored and the instance read from storage is the one removed. When no
            // row matches, nothing is removed.
            ExtensionData existingExtensionData = findByPrimaryKey(extensionData.getPublicationId(), extensionData.getObjectKey());
            if (existingExtensionData != null) {
                super.remove(existingExtensionData);
            }
        } else {
            // A null argument is only logged, and no exception reaches the caller.
            LOG.error("Null entity was provided to be removed!");
        }
    }
}
