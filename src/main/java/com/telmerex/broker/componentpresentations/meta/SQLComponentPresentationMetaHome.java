/*
 * Serves component presentation metadata through the transactional storage layer. Every method
 * gets a ComponentPresentationMetaDAO from StorageManagerFactory.getDAOForTransaction, using the
 * publication id, the COMPONENT_PRESENTATION_META storage type and the id from
 * LocalThreadTransaction, so all work goes to the DAO of that transaction. MapperFactory converts
 * between the meta-model objects that callers use and the storage objects that the DAO handles.
 * The three write methods chain store, update and create, and they end in one DAO store call.
 * removeAll is built on findAll and removes one record at a time.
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

	public SQLComponentPresentationMetaHome() {
	}

	@Override
	public ComponentPresentationMeta findByPrimaryKey(int publicationId, int componentId, int componentTemplateId) throws StorageException {
		// The DAO lookup happens on every call and is not cached, so each call uses whatever
		// transaction id is current when it runs.
		ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META, LocalThreadTransaction.getTransactionId());
		return MapperFactory.mapComponentPresentationMeta(cpMetaDAO.findByPrimaryKey(publicationId, componentId, componentTemplateId));
	}

	@Override
	public void create(ComponentPresentationMeta componentPresentationMeta) throws StorageException {
		// The publication id comes from the meta object itself, so a record is always written
		// through the DAO of the publication it names.
		ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(componentPresentationMeta.getPublicationId(), StorageTypeMapping.COMPONENT_PRESENTATION_META, LocalThreadTransaction.getTransactionId());				
		cpMetaDAO.store(MapperFactory.mapComponentPresentationMeta(componentPresentationMeta));
	}

	@Override
	public void update(ComponentPresentationMeta componentPresentationMeta) throws StorageException {
		// No separate update path exists here: update hands the object to create, so it makes the
		// same single DAO store call.
		create(componentPresentationMeta);
	}

	@Override
	public void store(ComponentPresentationMeta componentPresentationMeta) throws StorageException {
		// store calls update, which calls create, so a change to create alters all three write
		// operations.
		update(componentPresentationMeta);		
	}

	@Override
	public void remove(int publicationId, int componentId, int componentTemplateId) throws StorageException {
		ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META, LocalThreadTransaction.getTransactionId());
		cpMetaDAO.remove(publicationId, componentId, componentTemplateId);		
	}

	@Override
	public Collection<ComponentPresentationMeta> findByComponent(int publicationId, int componentId) throws StorageException {
		ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META, LocalThreadTransaction.getTransactionId());
		// The result is always a new ArrayList filled with mapped copies, in the order the DAO's
		// collection iterates; no matches give an empty list.
		Collection<ComponentPresentationMeta> componentPresentationMetas = new ArrayList<>();
		Collection<com.telmerex.storage.ComponentPresentationMeta> newMetas = cpMetaDAO.findByComponent(publicationId, componentId);
		for (com.telmerex.storage.ComponentPresentationMeta cm : newMetas) {
			componentPresentationMetas.add( MapperFactory.mapComponentPresentationMeta(cm));
		}
		return componentPresentationMetas;
	}

	@Override
	public Collection<ComponentPresentationMeta> findAll(int publicationId) throws StorageException {
		ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META, LocalThreadTransaction.getTransactionId());
		Collection<ComponentPresentationMeta> componentPresentationMetas = new ArrayList<>();
		Collection<com.telmerex.storage.ComponentPresentationMeta> newMetas = cpMetaDAO.findAll(publicationId);
		for (com.telmerex.storage.ComponentPresentationMeta cm : newMetas) {
			componentPresentationMetas.add( MapperFactory.mapComponentPresentationMeta(cm));
		}
		return componentPresentationMetas;
	}

	@Override
	public ComponentPresentationMeta getComponentPresentationWithHighestPriority(int publicationId, int componentId) throws StorageException {
		ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META, LocalThreadTransaction.getTransactionId());
		// Choosing the highest-priority presentation is left to the DAO; this method only maps
		// whatever the DAO returns.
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
		return MapperFactory.mapComponentPresentationMeta(cpMetaDAO.getComponentPresentationWithPriority(publicationId, componentId, priority));
	}

	@Override
	public ComponentPresentationMeta getComponentPresentationWithOutputFormat(int publicationId, int componentId, String outputFormat) throws StorageException {
		ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META, LocalThreadTransaction.getTransactionId());		
		// The output format string goes to the DAO unchanged, so any matching rules are the DAO's
		// own.
		return MapperFactory.mapComponentPresentationMeta(cpMetaDAO.getComponentPresentationWithOutputFormat(publicationId, componentId, outputFormat));
	}

	@Override
	public void removeAll(int publicationId) throws StorageException 
	{
		ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META, LocalThreadTransaction.getTransactionId());
		// findAll gets its own DAO for the same publication and transaction, and each record found
		// is then removed by the keys it carries, with one remove call per record: three metas
		// give three calls, and none give no calls.
		Collection<ComponentPresentationMeta> allMetas = findAll(publicationId);
		for (ComponentPresentationMeta cm : allMetas) {	
			cpMetaDAO.remove(cm.getPublicationId(), cm.getComponentId(), cm.getTemplateId());
		}
	}
}
