package com.telmerex.broker.pages;

import com.telmerex.broker.StorageException;
import com.telmerex.data.CharacterData;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.PageDAO;

import java.util.Collection;

/**
 * Page home that delegates all storage operations to the page DAO.
 */
@Deprecated
public class FSPageHome implements PageHome {

    /**
     * Finds a page by publication id and page Id.
     *
     * @param pubId the id of the publication this page can be found
     * @param pageId the id of the page
     * @return the page
     * @throws StorageException if storage access error occurs
     */
    @Override
    public CharacterData findByPrimaryKey(int pubId, int pageId) throws StorageException
    {
        // The DAO is looked up on every call from the publication id, so each publication may map
        // to its own storage. No DAO is kept in this home.
        PageDAO pageDAO = (PageDAO)StorageManagerFactory.getDAO(pubId, StorageTypeMapping.PAGE);
        return pageDAO.findByPrimaryKey(pubId, pageId);
    }

    /**
     * Finds all pages for the specified publication
     *
     * @param pubId the id of the publication pages can be found
     * @return the pages
     * @throws StorageException if storage access error occurs
     */
    @Override
    public Collection findAll(int pubId) throws StorageException
    {
        PageDAO pageDAO = (PageDAO)StorageManagerFactory.getDAO(pubId, StorageTypeMapping.PAGE);
        return pageDAO.findAll(pubId);
    }

    /**
     * Creates a page object in storage.
     *
     * @param characterData the page to be created
     * @param relativePath pathname relative to the current publication's root directory to create the page object file in
     * @throws StorageException if storage access error occurs
     */
    @Override
    public void create(CharacterData characterData, String relativePath) throws StorageException
    {
        // The publication is taken from the page itself, so characterData must carry its
        // publication id before create or update is called. The same holds for update below.
        PageDAO pageDAO = (PageDAO)StorageManagerFactory.getDAO(characterData.getPublicationId(), StorageTypeMapping.PAGE);
        pageDAO.create(characterData, relativePath);
    }

    /**
     * Updates an individual page.
     *
     * @param characterData the page to be changed
     * @param originalRelativePath current pathname relative to the publication's root directory identifying the page object file to update
     * @param newRelativePath new pathname relative to the publication's root directory to create the page object file in
     * @throws StorageException if storage access error occurs
     */
    @Override
    public void update(CharacterData characterData, String originalRelativePath, String newRelativePath) throws StorageException
    {
        PageDAO pageDAO = (PageDAO)StorageManagerFactory.getDAO(characterData.getPublicationId(), StorageTypeMapping.PAGE);
        pageDAO.update(characterData, originalRelativePath, newRelativePath);
    }

    /**
     * Removes a page from storage.
     *
     * @param pubId the id of the publication the page can be found
     * @param pageId the id of the page to be removed
     * @param relativePath pathname relative to the current publication's root directory identifying the page object file to remove
     * @throws StorageException if removal fails due to storage access error
     */
    @Override
    public void remove(int pubId, int pageId, String relativePath) throws StorageException
    {
        // Removal needs both ids and the relative path. The path identifies the page object file,
        // and the ids identify the page.
        PageDAO pageDAO = (PageDAO)StorageManagerFactory.getDAO(pubId, StorageTypeMapping.PAGE);
        pageDAO.remove(pubId, pageId, relativePath);
    }
}
