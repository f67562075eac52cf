/*
 * Handles component presentation metadata lookups, writes and deletes for a publication by passing
 * each call on to the storage layer's metadata DAO. Every method first asks StorageManagerFactory
 * for the DAO tied to the publication and to the transaction id that LocalThreadTransaction
 * returns. Values cross between the layers through MapperFactory, which maps the meta interface to
 * the storage type before writes and back again after reads. Create, update and store all end in
 * the same DAO store call.
 */
package com.telmerex.broker.componentpresentations.meta;

import com.telmerex.broker.StorageException;
import com.telmerex.meta.ComponentPresentationMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.storage.services.LocalThreadTransaction;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class SQLComponentPresentationMetaHome implements ComponentPresentationMetaHome {
    private static Logger log = LoggerFactory.getLogger(SQLComponentPresentationMetaHome.class);

    @Override
    public ComponentPresentationMeta findByPrimaryKey(int publicationId, int componentId, int templateId) throws StorageException {
        // The DAO is fetched on every call, so each call uses the transaction id current at that
        // moment rather than one captured earlier.
        ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META, LocalThreadTransaction.getTransactionId());
        // Whatever the DAO returns goes straight to the mapper. This method adds no check of its
        // own for a missing row.
        return MapperFactory.mapComponentPresentationMeta(cpMetaDAO.findByPrimaryKey(publicationId, componentId, templateId));
    }

    @Override
    public void create(ComponentPresentationMeta meta) throws StorageException {
        ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(meta.getPublicationId(), StorageTypeMapping.COMPONENT_PRESENTATION_META, LocalThreadTransaction.getTransactionId());
        // The meta's own publication id, not a separate argument, picks the DAO. The meta is then
        // mapped to the storage type before the DAO stores it.
        cpMetaDAO.store(MapperFactory.mapComponentPresentationMeta(meta));
    }

    @Override
    public void update(ComponentPresentationMeta meta) throws StorageException {
        // Update has no separate path: it delegates to create, which stores the mapped value
        // through the DAO.
        create(meta);
    }

    @Override
    public void store(ComponentPresentationMeta meta) throws StorageException {
        // Store forwards to update and so also ends in create, which means a change to create
        // changes all three.
        update(meta);
    }

    @Override
    public void remove(int publicationId, int componentId, int templateId) throws StorageException {
        ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META, LocalThreadTransaction.getTransactionId());
        cpMetaDAO.remove(publicationId, componentId, templateId);
    }

    @Override
    public Collection<ComponentPresentationMeta> findByComponent(int publicationId, int componentId) throws StorageException {
        ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META, LocalThreadTransaction.getTransactionId());
        Collection<ComponentPresentationMeta> componentPresentationMetas = new ArrayList<>();
        // The storage layer returns its own metadata type, so each entry is mapped one at a time
        // into a new list. An empty result gives an empty list, and the list keeps the order of
        // the DAO's collection.
        Collection<com.telmerex.storage.ComponentPresentationMeta> newMetas = cpMetaDAO.findByComponent(publicationId, componentId);
        for (com.telmerex.storage.ComponentPresentationMeta cm : newMetas) {
            componentPresentationMetas.add(MapperFactory.mapComponentPresentationMeta(cm));
        }
        return componentPresentationMetas;
    }

    @Override
    public Collection<ComponentPresentationMeta> findAll(int publicationId) throws StorageException {
        ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META, LocalThreadTransaction.getTransactionId());
        Collection<ComponentPresentationMeta> componentPresentationMetas = new ArrayList<>();
        // Uses the same mapping loop as findByComponent, over every entry of the publication.
        Collection<com.telmerex.storage.ComponentPresentationMeta> newMetas = cpMetaDAO.findAll(publicationId);
        for (com.telmerex.storage.ComponentPresentationMeta cm : newMetas) {
            componentPresentationMetas.add(MapperFactory.mapComponentPresentationMeta(cm));
        }
        return componentPresentationMetas;
    }

    @Override
    public ComponentPresentationMeta getComponentPresentationWithHighestPriority(int publicationId, int componentId) throws StorageException {
        ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META, LocalThreadTransaction.getTransactionId());
        // Choosing the highest-priority entry is left to the DAO. This layer only maps the result.
        return MapperFactory.mapComponentPresentationMeta(cpMetaDAO.getComponentPresentationWithHighestPriority(publicationId, componentId));
    }

    @Override
    public ComponentPresentationMeta getComponentPresentationWithLowestPriority(int publicationId, int componentId) throws StorageException {
        ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META, LocalThreadTransaction.getTransactionId());
        return MapperFactory.mapComponentPresentationMeta(cpMetaDAO.getComponentPresentationWithLowestPriority(publicationId, componentId));
    }

    @Override
    public ComponentPresentationMeta getComponentPresentationWithPriority(int publicationId, int componentId, int priority) throws StorageException {
        ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META, LocalThreadTransaction.getTransactionId());
        // The requested priority is passed to the DAO unchanged.
        return MapperFactory.mapComponentPresentationMeta(cpMetaDAO.getComponentPresentationWithPriority(publicationId, componentId, priority));
    }

    @Override
    public ComponentPresentationMeta getComponentPresentationWithOutputFormat(int publicationId, int componentId, String format) throws StorageException {
        ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META, LocalThreadTransaction.getTransactionId());
        // The format string is passed through to the DAO as given.
        return MapperFactory.mapComponentPresentationMeta(cpMetaDAO.getComponentPresentationWithOutputFormat(publicationId, componentId, format));
    }

    @Override
    public void removeAll(int publicationId) throws StorageException {
        ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META, LocalThreadTransaction.getTransactionId());
        // Deletion is one DAO remove per entry that findAll returns. findAll fetches its own DAO
        // with the same publication and transaction id. A publication with no entries leads to no
        // remove call.
        Collection<ComponentPresentationMeta> allMetas = findAll(publicationId);
        for (ComponentPresentationMeta cm : allMetas) {
            // The keys come from each mapped entry, so remove gets the publication id stored with
            // that entry.
            cpMetaDAO.remove(cm.getPublicationId(), cm.getComponentId(), cm.getTemplateId());
        }
    }
}
