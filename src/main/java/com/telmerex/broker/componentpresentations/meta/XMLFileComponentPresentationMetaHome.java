/*
 * Serves component presentation metadata through StorageManagerFactory.getDAO, keyed only by
 * publication id and the COMPONENT_PRESENTATION_META storage type, with no transaction id.
 * MapperFactory converts between the meta-model objects returned to callers and the storage
 * objects that the DAO reads and writes. create and update each call the DAO's store directly, and
 * store passes on to update. As a FileSystemHome subclass, it supplies its folder name and builds
 * a file name for each presentation within the publication folder. removeAll lists the records
 * with findAll and then deletes them one by one.
 */
package com.telmerex.broker.componentpresentations.meta;

import com.telmerex.broker.FileSystemHome;
import com.telmerex.broker.StorageException;
import com.telmerex.meta.ComponentPresentationMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ComponentPresentationMetaDAO;
import com.telmerex.storage.mapper.MapperFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

@Deprecated
public class XMLFileComponentPresentationMetaHome extends FileSystemHome implements ComponentPresentationMetaHome {
	/**
	 * This folder name is what getDefaultFolderName returns to FileSystemHome.
	 */
	public static final String DEFAULT_FOLDER_NAME = "componentpresentationmeta";
	private static final String FILE_EXTENSION = ".xml";

	public XMLFileComponentPresentationMetaHome() {
	}

	@Override
	public void remove(int publicationId, int componentId, int templateId) throws StorageException {
		// The DAO is resolved again on each call from the publication id alone, so no DAO state
		// carries over between calls.
		ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META);
		cpMetaDAO.remove(publicationId, componentId, templateId);		
	}

	@Override
	public void create(ComponentPresentationMeta componentPresentationMeta) throws StorageException {
		// The publication comes from the meta being written, so it is stored under the publication
		// it names, not one chosen by the caller.
		ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(componentPresentationMeta.getPublicationId(),StorageTypeMapping.COMPONENT_PRESENTATION_META);
		cpMetaDAO.store(MapperFactory.mapComponentPresentationMeta(componentPresentationMeta));		
	}

	@Override
	public void update(ComponentPresentationMeta componentPresentationMeta) throws StorageException {
		// The body is the same as create: both map the object and make a single DAO store call, so
		// create and update behave the same.
		ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(componentPresentationMeta.getPublicationId(),StorageTypeMapping.COMPONENT_PRESENTATION_META);
		cpMetaDAO.store(MapperFactory.mapComponentPresentationMeta(componentPresentationMeta));		
	}

	@Override
	public void store(ComponentPresentationMeta componentPresentationMeta) throws StorageException {
		// store has no body of its own here; it passes the object to update.
		update(componentPresentationMeta);		
	}

	@Override
	public ComponentPresentationMeta findByPrimaryKey(int publicationId, int componentId, int componentTemplateId) throws StorageException {
		ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(publicationId,StorageTypeMapping.COMPONENT_PRESENTATION_META);
		return MapperFactory.mapComponentPresentationMeta(cpMetaDAO.findByPrimaryKey(publicationId, componentId, componentTemplateId));
	}

	@Override
	public Collection<ComponentPresentationMeta> findByComponent(int publicationId, int componentId) throws StorageException {
		ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(publicationId,StorageTypeMapping.COMPONENT_PRESENTATION_META);
		// The result is a new list of mapped objects in the DAO's iteration order; no matches give
		// an empty list, not null.
		Collection<ComponentPresentationMeta> componentPresentationMetas = new ArrayList<>();
		Collection<com.telmerex.storage.ComponentPresentationMeta> newMetas = cpMetaDAO.findByComponent(publicationId, componentId);
		for (com.telmerex.storage.ComponentPresentationMeta cm : newMetas) {
			componentPresentationMetas.add( MapperFactory.mapComponentPresentationMeta(cm));
		}
		return componentPresentationMetas;
	}

	@Override
	public Collection<ComponentPresentationMeta> findAll(int publicationId) throws StorageException {
		ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(publicationId,StorageTypeMapping.COMPONENT_PRESENTATION_META);
		Collection<ComponentPresentationMeta> componentPresentationMetas = new ArrayList<>();
		Collection<com.telmerex.storage.ComponentPresentationMeta> newMetas = cpMetaDAO.findAll(publicationId);
		for (com.telmerex.storage.ComponentPresentationMeta cm : newMetas) {
			componentPresentationMetas.add( MapperFactory.mapComponentPresentationMeta(cm));
		}
		return componentPresentationMetas;
	}


	/**
	 * Returns the file "templateId_componentId.xml" in the publication folder.
	 */
	protected File getFile(int publicationId, int componentId, int componentTemplateId) throws StorageException {
		File folder = super.getFolder(publicationId);		
		// The name is the template id, an underscore, the component id and ".xml", so template 7
		// and component 42 give "7_42.xml" inside the folder returned by getFolder for the
		// publication.
		File file = new File(folder, (new StringBuilder()).append(componentTemplateId).append("_").append(componentId).append(".xml").toString());
		return file;
	}

	@Override
	public String getDefaultFolderName() {
		return DEFAULT_FOLDER_NAME;
	}

	@Override
	public ComponentPresentationMeta getComponentPresentationWithHighestPriority(int publicationId, int componentId) throws StorageException {
		ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(publicationId,StorageTypeMapping.COMPONENT_PRESENTATION_META);
		// Choosing the highest-priority presentation is done by the DAO; the result is only mapped
		// here.
		return MapperFactory.mapComponentPresentationMeta(cpMetaDAO.getComponentPresentationWithHighestPriority(publicationId, componentId));
	}

	@Override
	public ComponentPresentationMeta getComponentPresentationWithLowestPriority(int publicationId, int componentId) throws StorageException {
		ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(publicationId,StorageTypeMapping.COMPONENT_PRESENTATION_META);
		return MapperFactory.mapComponentPresentationMeta(cpMetaDAO.getComponentPresentationWithLowestPriority(publicationId, componentId));
	}

	@Override
	public ComponentPresentationMeta getComponentPresentationWithPriority(int publicationId, int componentId, int priority) throws StorageException {
		ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(publicationId,StorageTypeMapping.COMPONENT_PRESENTATION_META);
		// The priority value goes to the DAO unchanged, and the DAO decides which record matches
		// it.
		return MapperFactory.mapComponentPresentationMeta(cpMetaDAO.getComponentPresentationWithPriority(publicationId, componentId, priority));
	}

	@Override
	public ComponentPresentationMeta getComponentPresentationWithOutputFormat(int publicationId, int componentId, String outputFormat) throws StorageException {
		ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(publicationId,StorageTypeMapping.COMPONENT_PRESENTATION_META);				
		return MapperFactory.mapComponentPresentationMeta(cpMetaDAO.getComponentPresentationWithOutputFormat(publicationId, componentId, outputFormat));

	}

	@Override
	public void removeAll(int publicationId) throws StorageException 
	{
		ComponentPresentationMetaDAO cpMetaDAO = (ComponentPresentationMetaDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.COMPONENT_PRESENTATION_META);	
		// findAll resolves its own DAO for the same publication, and each record found is deleted
		// by the keys it carries: n records give n remove calls, and an empty publication gives
		// none.
		Collection<ComponentPresentationMeta> allMetas = findAll(publicationId);
		for (ComponentPresentationMeta cm : allMetas) {	
			cpMetaDAO.remove(cm.getPublicationId(), cm.getComponentId(), cm.getTemplateId());
		}
	}

}
