/*
 * Stores page content as files under a publication's storage location, writing and deleting
 * through FSBaseDAO. Lookups go through the item meta DAO: a page's meta supplies a file name
 * relative to the publication's document root, and only files that exist are returned, wrapped as
 * CharacterDataFile. That item meta DAO is fetched from StorageManagerFactory on the first lookup
 * and then cached.
 */
package com.telmerex.storage.filesystem;

import com.telmerex.broker.StorageException;
import com.telmerex.data.CharacterData;
import com.telmerex.data.CharacterDataFile;
import com.telmerex.storage.ItemMeta;
import com.telmerex.storage.PageMeta;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.storage.dao.PageDAO;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FSPageDAO extends FSBaseDAO implements PageDAO {

  /**
   * Stays bound to the DAO resolved for the first publication ID looked up.
   */
  private ItemDAO itemDAO;

  public FSPageDAO(String storageId, String storageName, File storageLocation, FSEntityManager entityManager) {
    super(storageId, storageName, storageLocation, entityManager);
  }

  public FSPageDAO(String storageId, String storageName, File storageLocation) {
    super(storageId, storageName, storageLocation);
  }

  @Override
  public void create(CharacterData page, String relativePath) throws StorageException {
    try {
      InputStream input = page.getInputStream();
      // Writes the page stream at relativePath for the page's own publication; an IO failure
      // becomes a StorageException.
      super.persist(input, page.getPublicationId(), relativePath);
    } catch (IOException e) {
      throw new StorageException("IO error creating new page", e); //$NON-NLS-1$
    }
  }

  @Override
  public Collection<CharacterData> findAll(int publicationId) throws StorageException {
    checkPageMetaHome(publicationId);
    List<CharacterData> retrieved = new ArrayList<CharacterData>();
    // Pages whose file is missing are skipped, so the result can be shorter than the list of page
    // metas.
    for (ItemMeta itemMeta : itemDAO.findAll(publicationId, ItemTypeSelector.PAGE)) {
      PageMeta currentMeta = (PageMeta) itemMeta;

      File documentRoot = super.getStorageLocation(publicationId);
      File pageFile = new File(documentRoot, currentMeta.getFileName());
      if (pageFile.exists()) {

        CharacterData pageDataFile = new CharacterDataFile(publicationId, currentMeta.getItemId(), pageFile);
        retrieved.add(pageDataFile);
      }
    }
    return retrieved;

  }

  @Override
  public CharacterData findByPrimaryKey(int publicationId, int pageId) throws StorageException {
    checkPageMetaHome(publicationId);
    CharacterData pageDataFile = null;
    // Casts the item meta to PageMeta; returns null when there is no meta or no file on disk.
    PageMeta pageMeta = (PageMeta) itemDAO.findByPrimaryKey(publicationId, pageId);
    if (pageMeta != null) {
      File documentRoot = super.getStorageLocation(publicationId);
      File pageFile = new File(documentRoot, pageMeta.getFileName());
      if (pageFile.exists()) {
        pageDataFile = new CharacterDataFile(publicationId, pageId, pageFile);
      }
    }
    return pageDataFile;
  }

  @Override
  public void remove(int publicationId, int pageId, String relativePath) throws StorageException {
    // Deletes by relative path within the publication's storage.
    super.remove(publicationId, relativePath);
  }

  @Override
  public void update(CharacterData page, String originalRelativePath, String newRelativePath) throws StorageException {
    // The new content is written first, and the old file is removed only when the path changed and
    // the old file exists, so a rename leaves no stale copy and a same-path update is a plain
    // overwrite.
    create(page, newRelativePath);
    File documentRoot = super.getStorageLocation(page.getPublicationId());
    File newPage = new File(documentRoot, newRelativePath);
    File oldPage = new File(documentRoot, originalRelativePath);

    if ((!newPage.equals(oldPage)) && (oldPage.exists())) {
      super.remove(page.getPublicationId(), originalRelativePath);
    }
  }

  private void checkPageMetaHome(int publicationId) throws StorageException {
    if (itemDAO == null) {
      // Resolved once and cached in itemDAO; a null result fails the lookup with a
      // StorageException.
      itemDAO = (ItemDAO) StorageManagerFactory.getDAO(publicationId, "ItemMeta"); //$NON-NLS-1$
      if (itemDAO == null) {
        throw new StorageException("Could not find a binding for item meta DAO"); //$NON-NLS-1$
      }
    }
  }

}
