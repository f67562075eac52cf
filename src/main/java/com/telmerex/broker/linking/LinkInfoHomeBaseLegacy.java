/*
 * Serves page link info storage requests by delegating to a LinkInfoDAO obtained from
 * StorageManagerFactory for the given publication id and the LINK_INFO storage type. The two find
 * methods convert the storage-layer LinkInfo objects that the DAO returns into
 * com.telmerex.linking.LinkInfo through MapperFactory. storeByPage converts in the other direction
 * before writing. No state is kept besides the static logger, and the DAO is fetched anew for each
 * call.
 */
package com.telmerex.broker.linking;

import com.telmerex.broker.StorageException;
import com.telmerex.linking.LinkInfo;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.LinkInfoDAO;
import com.telmerex.storage.mapper.MapperFactory;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of LinkInfoHome interface to store link info to storage
 * @deprecated This class is not supported anymore.
 */
@Deprecated
public class LinkInfoHomeBaseLegacy implements LinkInfoHome
{
	private static Logger log = LoggerFactory.getLogger(LinkInfoHomeBaseLegacy.class);
	
	public ArrayList<LinkInfo> findByComponent(int publicationId, int componentId) throws StorageException
	{
		log.debug(String.format("Finding link infos for publication %d and component %d.", publicationId, componentId));
		LinkInfoDAO liDAO = (LinkInfoDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.LINK_INFO);
		// The DAO returns the storage package's LinkInfo type, which shares its simple name with
		// the imported one, hence the fully qualified name.
		List<com.telmerex.storage.LinkInfo> storageLinks = liDAO.findByComponent(publicationId, componentId);
		List<LinkInfo> almostResult = MapperFactory.mapLinkInfoInstances(storageLinks);
		// The cast relies on MapperFactory returning an ArrayList; any other List implementation
		// would throw ClassCastException here.
		ArrayList<LinkInfo> result = (ArrayList<LinkInfo>)almostResult;
		return result;	
	}

	public ArrayList<LinkInfo> findByPage(int publicationId, int pageId) throws StorageException
	{
		log.debug(String.format("Finding link infos for publication %d and page %d.", publicationId, pageId));
		LinkInfoDAO liDAO = (LinkInfoDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.LINK_INFO);
		List<com.telmerex.storage.LinkInfo> storageLinks = liDAO.findByPage(publicationId, pageId);
		List<LinkInfo> almostResult = MapperFactory.mapLinkInfoInstances(storageLinks);
		ArrayList<LinkInfo> result = (ArrayList<LinkInfo>)almostResult;
		return result;	
	}

	public void removeByPage(int publicationId, int pageId)	throws StorageException
	{
		log.debug(String.format("Removing link infos for publication %d and page %d.", publicationId, pageId));
		LinkInfoDAO liDAO = (LinkInfoDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.LINK_INFO);
		liDAO.removeByPage(publicationId, pageId);
	}

	public void storeByPage(int publicationId, int pageId, String url,List<LinkInfo> linkInfo) throws StorageException
	{
		log.debug(String.format("Storing link infos for publication %d, page %d and url %s.", publicationId, pageId, url));
		LinkInfoDAO liDAO = (LinkInfoDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.LINK_INFO);
		// The url is passed through to the DAO alongside the converted link infos; this method
		// itself only uses it in the log message.
		liDAO.storeByPage(publicationId, pageId, url, MapperFactory.mapLinkInfoInstance(linkInfo));
	}

}
