/*
 * Serves dynamic link storage requests by handing each one to a DynamicLinkDAO. Every method logs
 * the call at debug level. It then asks StorageManagerFactory for the DAO registered under the
 * item's publication id and the DYNAMIC_LINK storage type, and forwards its arguments unchanged,
 * so results and StorageExceptions come straight from that DAO. The class keeps no state besides
 * its static logger, and the DAO is looked up again on every call rather than cached.
 */
package com.telmerex.broker.linking;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.DynamicLinkDAO;
import com.telmerex.util.TCMURI;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * implementation of DynamicLinkInfoHome delegating to the dynamic link DAO
 * @deprecated This class is not supported anymore.
 */
@Deprecated
public class DynamicLinkInfoHomeBaseLegacy implements DynamicLinkInfoHome
{
	private static Logger log = LoggerFactory.getLogger(DynamicLinkInfoHomeBaseLegacy.class);
	
	public DynamicLinkInfoHomeBaseLegacy()
	{
	}
	
	
	public void add(TCMURI itemURI, Collection linkedItemURIs) throws StorageException
	{
		log.debug(String.format("Adding dynamic links for itemURI %s.", itemURI.toString()));
		// The DAO is chosen per publication, so items of different publications go to whatever DAO
		// the factory holds for each. A null itemURI fails earlier, at the toString call in the
		// log line.
		DynamicLinkDAO dlDAO = (DynamicLinkDAO) StorageManagerFactory.getDAO(itemURI.getPublicationId(), StorageTypeMapping.DYNAMIC_LINK);
		dlDAO.add(itemURI, linkedItemURIs);
	}

	/**
	 * The return type is narrowed to Collection<TCMURI> from the interface's raw Collection, which
	 * Java allows for an overriding method.
	 */
	public Collection<TCMURI> findLinksFor(TCMURI itemURI) throws StorageException
	{
		log.debug(String.format("Finding dynamic links for itemURI %s.", itemURI.toString()));
		DynamicLinkDAO dlDAO = (DynamicLinkDAO) StorageManagerFactory.getDAO(itemURI.getPublicationId(), StorageTypeMapping.DYNAMIC_LINK);
		return dlDAO.findLinksFor(itemURI);
	}

	public Collection<TCMURI> findLinksTo(TCMURI itemURI) throws StorageException
	{
		log.debug(String.format("Finding dynamic links to itemURI %s.", itemURI.toString()));
		DynamicLinkDAO dlDAO = (DynamicLinkDAO) StorageManagerFactory.getDAO(itemURI.getPublicationId(), StorageTypeMapping.DYNAMIC_LINK);
		return dlDAO.findLinksTo(itemURI);
	}

	public Collection<TCMURI> findPagesLinkingTo(TCMURI itemURI) throws StorageException
	{
		log.debug(String.format("Finding pages linking to itemURI %s.", itemURI.toString()));
		DynamicLinkDAO dlDAO = (DynamicLinkDAO) StorageManagerFactory.getDAO(itemURI.getPublicationId(), StorageTypeMapping.DYNAMIC_LINK);
		return dlDAO.findPagesLinkingTo(itemURI);
	}

	public void remove(TCMURI itemURI) throws StorageException
	{
		log.debug(String.format("Removing dynamic links for itemURI %s.", itemURI.toString()));
		DynamicLinkDAO dlDAO = (DynamicLinkDAO) StorageManagerFactory.getDAO(itemURI.getPublicationId(), StorageTypeMapping.DYNAMIC_LINK);
		dlDAO.remove(itemURI);
	}

	public void store(TCMURI itemURI, Collection linkedItemURIs) throws StorageException
	{
		log.debug(String.format("Storing dynamic links for itemURI %s.", itemURI.toString()));
		DynamicLinkDAO dlDAO = (DynamicLinkDAO) StorageManagerFactory.getDAO(itemURI.getPublicationId(), StorageTypeMapping.DYNAMIC_LINK);
		// Replacing earlier links is left to the DAO; nothing is removed here first.
		dlDAO.store(itemURI, linkedItemURIs);
	}	

}
