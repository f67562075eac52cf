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
 * This is an SQLDynamicLinkHome implementation. It enables the dynamic
 * persistence of link information during publishing usage.
 *
 */
@Deprecated
public class DynamicLinkInfoHomeBaseLegacy implements
    com.telmerex.broker.linking.DynamicLinkInfoHome {
  
  /** Logger for this class. */
  private static Logger log = LoggerFactory.getLogger(DynamicLinkInfoHomeBaseLegacy.class);

    /**
     * Empty constructor.
     */
    public DynamicLinkInfoHomeBaseLegacy() {
    }

    /**
     * Add a set of dynamic links.
     *
     * @param itemURI the owner item
     * @param linkedItemURIs the linked item URIs
     *
     * @throws StorageException if an error occurs
     */
    @Override
    public void add(TCMURI itemURI, Collection linkedItemURIs) throws StorageException {
      // itemURI must not be null. It is dereferenced here for the log message before any storage
      // access.
      log.debug(String.format("Adding dynamic links for itemURI %s.", itemURI.toString()));
      // The DAO is looked up on every call from the URI's publication ID, so links are written to
      // that publication's storage. This class keeps no state of its own.
      DynamicLinkDAO dlDAO = (DynamicLinkDAO) StorageManagerFactory.getDAO(itemURI.getPublicationId(), StorageTypeMapping.DYNAMIC_LINK);
      dlDAO.add(itemURI, linkedItemURIs);
    }

    /**
     * Find all of the dynamic links from the item
     *
     * @param itemURI the owner item
     *
     * @return Set of linked item URIs
     *
     * @throws StorageException if an error occurs
     */
    @Override
    public Collection<TCMURI> findLinksFor(TCMURI itemURI) throws StorageException {
      log.debug(String.format("Finding dynamic links for itemURI %s.", itemURI.toString()));
      DynamicLinkDAO dlDAO = (DynamicLinkDAO) StorageManagerFactory.getDAO(itemURI.getPublicationId(), StorageTypeMapping.DYNAMIC_LINK);
      // Returns the DAO's collection as is. Nothing here copies, filters or sorts it.
      return dlDAO.findLinksFor(itemURI);
    }

    /**
     * Find all of the dynamic links to the item
     *
     * @param itemURI the item being linked
     *
     * @return Collection of linked item URIs.
     *
     * @throws StorageException If an error occurs.
     */
    @Override
    public Collection<TCMURI> findLinksTo(TCMURI itemURI) throws StorageException {
      log.debug(String.format("Finding dynamic links to itemURI %s.", itemURI.toString()));
      DynamicLinkDAO dlDAO = (DynamicLinkDAO) StorageManagerFactory.getDAO(itemURI.getPublicationId(), StorageTypeMapping.DYNAMIC_LINK);
      // The DAO is chosen by the target item's publication, so only links held in that
      // publication's storage are found.
      return dlDAO.findLinksTo(itemURI);
    }

    /**
     * Find all of the pages that link to the item
     *
     * @param itemURI the item being linked
     *
     * @return Collection of linking page URIs
     *
     * @throws StorageException If an error occurs.
     */
    @Override
    public Collection<TCMURI> findPagesLinkingTo(TCMURI itemURI) throws StorageException {
      log.debug(String.format("Finding pages linking to itemURI %s.", itemURI.toString()));
      DynamicLinkDAO dlDAO = (DynamicLinkDAO) StorageManagerFactory.getDAO(itemURI.getPublicationId(), StorageTypeMapping.DYNAMIC_LINK);
      // Same lookup as findLinksTo: pages are searched only in the storage of the linked item's
      // publication.
      return dlDAO.findPagesLinkingTo(itemURI);
    }

    /**
     * Remove all of the dynamic links from the item.
     *
     * @param itemURI The item URI
     *
     * @throws StorageException If an error occurs.
     */
    @Override
    public void remove(TCMURI itemURI) throws StorageException {
      log.debug(String.format("Removing dynamic links for itemURI %s.", itemURI.toString()));
      DynamicLinkDAO dlDAO = (DynamicLinkDAO) StorageManagerFactory.getDAO(itemURI.getPublicationId(), StorageTypeMapping.DYNAMIC_LINK);
      // Removal is scoped to the storage of the item's own publication.
      dlDAO.remove(itemURI);
    }

    /**
     * Store dynamic links.
     *
     * @param itemURI the owner item
     * @param linkedItemURIs the linked item URIs
     *
     * @throws StorageException if an error occurs
     */
    @Override
    public void store(TCMURI itemURI, Collection linkedItemURIs) throws StorageException {
      log.debug(String.format("Storing dynamic links for itemURI %s.", itemURI.toString()));
      DynamicLinkDAO dlDAO = (DynamicLinkDAO) StorageManagerFactory.getDAO(itemURI.getPublicationId(), StorageTypeMapping.DYNAMIC_LINK);
      // Passed through unchanged. Any difference from add lies in the DAO.
      dlDAO.store(itemURI, linkedItemURIs);
    }

}
