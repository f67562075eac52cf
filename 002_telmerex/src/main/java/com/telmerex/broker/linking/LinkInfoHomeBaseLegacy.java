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
  * This is an SQLLinkInfoHome implementation. It enables the persistence of link
  * information during publishing usage.
  *
  * This class is legacy LinkInfo DAO implementation
  */
@Deprecated
public class LinkInfoHomeBaseLegacy implements LinkInfoHome {
  
  /** Logger for this class. */
  private static Logger log = LoggerFactory.getLogger(LinkInfoHomeBaseLegacy.class);

    /**
     * Empty constructor.
     */
    public LinkInfoHomeBaseLegacy() {
    }

    /**
     * Finds LinkInfo items in the publication.
     *
     * @param publicationId the publication ID
     * @param componentId the component ID
     *
     * @return ArrayList of LinkInfo items.
     *
     * @throws StorageException if an error occurs while finding
     */
    @Override
    public ArrayList<LinkInfo> findByComponent(int publicationId, int componentId) throws StorageException {

      log.debug(String.format("Finding link infos for publication %d and component %d.", publicationId, componentId));
      
      // publicationId both selects the DAO and is passed again as a query argument, so it must
      // match the data the DAO holds.
      LinkInfoDAO liDAO = (LinkInfoDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.LINK_INFO);
      
      List<com.telmerex.storage.LinkInfo> storageLinks = liDAO.findByComponent(
          publicationId, componentId);

      // Converts the storage-layer LinkInfo objects into the public linking LinkInfo type returned
      // to callers.
      List<LinkInfo> almostResult = MapperFactory.mapLinkInfoInstances(storageLinks);

      // The mapper's list must be an ArrayList at runtime, or this cast throws ClassCastException.
      return (ArrayList<LinkInfo>)almostResult;
      }
    
      /**
       * Finds LinkInfo items in the publication.
       *
       * @param publicationId the publication ID
       * @param pageId the page ID
       * @return array of LinkInfo items
       * @throws StorageException if an error occurs while finding
       */
      @Override
      public ArrayList<LinkInfo> findByPage(int publicationId, int pageId) throws StorageException {
        
        log.debug(String.format("Finding link infos for publication %d and page %d.", publicationId, pageId));
        
        LinkInfoDAO liDAO = (LinkInfoDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.LINK_INFO);
        List<com.telmerex.storage.LinkInfo> storageLinks = liDAO.findByPage(
            publicationId, pageId);

        List<LinkInfo> almostResult = MapperFactory.mapLinkInfoInstances(storageLinks);

        // Same rule as in findByComponent: the mapped list must be an ArrayList at runtime.
        return (ArrayList<LinkInfo>)almostResult;
      }

    /**
     * Remove LinkInfo items from the database.
     *
     * @param publicationId the publication ID
     * @param pageId the page ID
     *
     * @throws StorageException if an error occurs while removing
     */
    @Override
    public void removeByPage(int publicationId, int pageId) throws StorageException {
        
      log.debug(String.format("Removing link infos for publication %d and page %d.", publicationId, pageId));
      
      LinkInfoDAO liDAO = (LinkInfoDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.LINK_INFO);
      liDAO.removeByPage(publicationId, pageId);
    }

    /**
     * Store LinkInfo items in the database.
     *
     * @param publicationId the publication ID
     * @param pageId the page ID
     * @param url the url
     * @param linkInfo set of LinkInfo items
     *
     * @throws StorageException if an error occurs while storing
     */
    @Override
    public void storeByPage(int publicationId, int pageId, String url, List<LinkInfo> linkInfo)
    throws StorageException {
            
      log.debug(String.format("Storing link infos for publication %d, page %d and url %s.", publicationId, pageId, url));

      LinkInfoDAO liDAO = (LinkInfoDAO) StorageManagerFactory.getDAO(publicationId, StorageTypeMapping.LINK_INFO);
      // The public LinkInfo list is converted to the storage form before it reaches the DAO. The
      // page URL is passed separately, not taken from the items.
      liDAO.storeByPage(publicationId, pageId, url, MapperFactory.mapLinkInfoInstance(linkInfo));
    }
}
