/*
 * Legacy implementation of the component-metadata home that hands all persistence to an ItemDAO
 * looked up per publication through StorageManagerFactory, and turns storage-layer records into
 * ComponentMetaImpl objects. Finders and remove ask for the DAO bound to the current thread's
 * transaction id from LocalThreadTransaction. Create and update both go through store, which wraps
 * the incoming metadata in a storage ComponentMeta and checks it with StorageChecker before
 * saving. Two private mappers do the conversion, one for full component records and one for plain
 * item records.
 */
package com.telmerex.broker.components.meta;

import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configurable;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.meta.ComponentMeta;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.storage.mapper.MapperFactory;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.storage.util.StorageChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @deprecated
 */
@Deprecated
public class ComponentMetaHomeBaseLegacy
	implements ComponentMetaHome, Configurable
{
	private static Logger log = LoggerFactory.getLogger(ComponentMetaHomeBaseLegacy.class);

	/**
	 * Public, non-final instance field; SQLComponentMetaHome declares a field of the same name,
	 * which hides this one.
	 */
	public String CATEGORY_KEYWORD_SEPARATOR = "/";

	/**
	 * Returns an empty list when the DAO finds no components, but null when the DAO itself returns
	 * null, so callers must handle both.
	 */
	public Collection<ComponentMeta> findAll(int publicationId) 
		throws StorageException 
	{
		log.debug("ComponentMetaHomeBaseLegacy: findAll " + publicationId);
		ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_META, LocalThreadTransaction.getTransactionId());
		List<ItemMeta> ims = itemDAO.findAll(publicationId, ItemTypeSelector.COMPONENT);
		Collection<ComponentMeta> results = new ArrayList<ComponentMeta>();
		if (ims != null)
		{
			for (ItemMeta componentMeta : ims)
			{
				log.debug("ComponentMetaHomeBaseLegacy: findAll, found " + componentMeta);
				// Each element is cast to the storage ComponentMeta, so an element of another
				// ItemMeta type throws ClassCastException here.
				results.add(mapCompMeta((com.telmerex.storage.ComponentMeta)componentMeta));
			}
			return results;
		}
		return null;
	}

	/**
	 * Returns null when nothing is stored under the ids. A storage ComponentMeta goes through
	 * mapCompMeta; any other item record goes through mapItemMeta, which leaves schema id and
	 * multimedia flag at their defaults.
	 */
	public ComponentMeta findByPrimaryKey(int publicationId, int componentId) 
		throws StorageException 
	{
		log.debug("ComponentMetaHomeBaseLegacy: findByPrimaryKey " + publicationId);
		ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_META, LocalThreadTransaction.getTransactionId());
		ItemMeta im = itemDAO.findByPrimaryKey(publicationId, componentId);
		if (im != null)
		{
			log.debug("ComponentMetaHomeBaseLegacy: findByPrimaryKey, found " + im + " class instanceof " + im.getClass());
			if (im instanceof com.telmerex.storage.ComponentMeta)
			{
				com.telmerex.storage.ComponentMeta res = (com.telmerex.storage.ComponentMeta)im;
				log.debug("ComponentMetaHomeBaseLegacy: findByPrimaryKey, found " + res);
				return mapCompMeta(res);
			} 
			else if (im instanceof ItemMeta)
			{
				ItemMeta res = (ItemMeta)im;
				log.debug("ComponentMetaHomeBaseLegacy: findByPrimaryKey, found " + res);
				return mapItemMeta(res);
			}
			else
			{
				log.debug("ComponentMetaHomeBaseLegacy: findByPrimaryKey, found " + im + " which is not an item meta!!!...return null");
			}
		}
		else
		{
			log.debug("ComponentMetaHomeBaseLegacy: findByPrimaryKey, found nothing!!!");
		}
		return null;
	}

	public void remove(int publicationId, int componentId) 
		throws StorageException 
	{
		log.debug("ComponentMetaHomeBaseLegacy: remove " + publicationId + " " + componentId);
		ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAOForTransaction(publicationId, StorageTypeMapping.COMPONENT_META, LocalThreadTransaction.getTransactionId());
		itemDAO.remove(publicationId, componentId);
	}

	/**
	 * Create and update both reduce to store, so neither checks whether the record already exists.
	 */
	public void create(ComponentMeta componentMeta) 
		throws StorageException 
	{
		store(componentMeta);
	}

	public void update(ComponentMeta componentMeta) 
		throws StorageException 
	{
		store(componentMeta);
	}

	public void store(ComponentMeta componentMeta) 
		throws StorageException 
	{
		log.debug("ComponentMetaHomeBaseLegacy: store " + componentMeta);
		// Unlike the finders and remove, this looks up the DAO without the thread's transaction
		// id.
		ItemDAO itemDAO = (ItemDAO) StorageManagerFactory.getDAO(componentMeta.getPublicationId(), StorageTypeMapping.COMPONENT_META);
        com.telmerex.storage.ComponentMeta newComponentMeta;
            // Wraps the incoming metadata in the storage-layer ComponentMeta; validation runs on
            // that copy before the DAO write.
            newComponentMeta = new com.telmerex.storage.ComponentMeta(componentMeta);
		StorageChecker.checkItemMeta(newComponentMeta);
		itemDAO.store(newComponentMeta);
	}
	
	/* (non-Javadoc)
	 * @see com.telmerex.configuration.Configurable#configure(com.telmerex.configuration.Configuration)
	 */
	public void configure(Configuration config) 
		throws ConfigurationException 
	{
	}
	
	/**
	 * Copies a storage component record field by field. The nullable wrappers for owning
	 * publication and the two version numbers become 0 when null, for example a null major version
	 * gives majorVersion 0. Keywords are mapped to categories with the flag true.
	 */
	private ComponentMeta mapCompMeta(com.telmerex.storage.ComponentMeta cm)
	{
		ComponentMetaImpl oldCM = new ComponentMetaImpl();
		oldCM.setAuthor(cm.getTrustee());
		oldCM.setId(cm.getItemId());
		oldCM.setPublicationId(cm.getPublicationId());
		oldCM.setTitle(cm.getTitle());
		oldCM.setOwningPublicationId(cm.getOwningPublication()!=null?cm.getOwningPublication().intValue():0);
		oldCM.setMajorVersion(cm.getMajorVersion()!=null?cm.getMajorVersion().intValue():0);
		oldCM.setMinorVersion(cm.getMinorVersion()!=null?cm.getMinorVersion().intValue():0);
		oldCM.setModificationDate(cm.getModificationDate());
		oldCM.setInitialPublicationDate(cm.getInitialPublishDate());
		oldCM.setLastPublicationDate(cm.getLastPublishDate());
		oldCM.setCreationDate(cm.getCreationDate());
		oldCM.setSchemaId(cm.getSchemaId());
		oldCM.setCustomMeta(MapperFactory.mapCustomMeta(cm.getCustomMetaValues()));
		oldCM.setCategories(MapperFactory.mapCategories(cm.getRelatedKeywords(), true));
		oldCM.setMultimedia(cm.isMultimedia());
		return oldCM;
	}
	
	/**
	 * Same mapping for a plain item record but without schema id and multimedia flag, so those
	 * keep the ComponentMetaImpl defaults of 0 and false.
	 */
	private ComponentMeta mapItemMeta(ItemMeta cm)
	{
		ComponentMetaImpl oldCM = new ComponentMetaImpl();
		oldCM.setAuthor(cm.getTrustee());
		oldCM.setId(cm.getItemId());
		oldCM.setPublicationId(cm.getPublicationId());
		oldCM.setTitle(cm.getTitle());
		oldCM.setOwningPublicationId(cm.getOwningPublication()!=null?cm.getOwningPublication().intValue():0);
		oldCM.setMajorVersion(cm.getMajorVersion()!=null?cm.getMajorVersion().intValue():0);
		oldCM.setMinorVersion(cm.getMinorVersion()!=null?cm.getMinorVersion().intValue():0);
		oldCM.setModificationDate(cm.getModificationDate());
		oldCM.setInitialPublicationDate(cm.getInitialPublishDate());
		oldCM.setLastPublicationDate(cm.getLastPublishDate());
		oldCM.setCreationDate(cm.getCreationDate());
		oldCM.setCustomMeta(MapperFactory.mapCustomMeta(cm.getCustomMetaValues()));
		oldCM.setCategories(MapperFactory.mapCategories(cm.getRelatedKeywords(), true));
		return oldCM;
	}
}
