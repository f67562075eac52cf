package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.data.CharacterData;
import com.telmerex.storage.PageContent;
import com.telmerex.storage.dao.PageDAO;
import com.telmerex.storage.mapper.MapperFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Extends PageDAO to set some PageContent specific actions
 */
@Component("JPAPageDAO")
@Scope(value = "prototype")
public class JPAPageDAO extends JPABaseDAO implements PageDAO {
    /**
     * Constructor
     *
     * @param storageId
     */
    public JPAPageDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, entityManagerFactory, storageName);
    }

    /**
     * Constructor with an EntityManager
     *
     * @param storageId
     * @param entityManager
     */
    public JPAPageDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName) {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }

    /**
     * Create.  Relative path is ignored as content is being retrieved out from the database
     *
     * @param page         page CharacterData
     * @param relativePath
     * @throws com.telmerex.broker.StorageException
     */
    @Override
    public void create(CharacterData page, String relativePath) throws StorageException {
        // The page body is kept as a PageContent row in the database, so relativePath has no
        // effect here. The same holds for remove and update.
        create(MapperFactory.mapPageContentReference(page));
    }

    /**
     * Find all assets for a publication
     *
     * @param publicationId
     * @return Collection<CharacterData>
     */
    @Override
    public Collection<CharacterData> findAll(int publicationId) throws StorageException {
        ArrayList<CharacterData> result = new ArrayList<>();
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", publicationId);
        List<PageContent> pageContents = executeQueryListResult(
                "from PageContent p" +
                        " where p.publicationId = :publicationId",
                queryParams
        );
        // Converts each PageContent row to CharacterData. A publication with no pages yields an
        // empty list, never null.
        for (PageContent pc : pageContents) {
            result.add(MapperFactory.mapPageContentReference(pc));
        }

        return result;
    }

    /**
     * Find By Primary Key
     *
     * @param publicationId
     * @param pageId
     * @return CharacterData
     */
    @Override
    public CharacterData findByPrimaryKey(int publicationId, int pageId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("pageId", pageId);
        PageContent result = executeQuerySingleResult(
                "from PageContent p" +
                        " where p.publicationId = :publicationId" +
                        " and p.pageId = :pageId",
                queryParams
        );
        // The remove method below treats a null from this method as meaning no such page exists.
        return MapperFactory.mapPageContentReference(result);
    }

    /**
     * Remove By Primary Key.  Relative path is ignored as content is being retrieved out from the database
     *
     * @param publicationId
     * @param pageId
     * @param relativePath
     * @throws com.telmerex.broker.StorageException
     */
    @Override
    public void remove(int publicationId, int pageId, String relativePath) throws StorageException {
        // Looks the page up first so that a missing page is skipped. The found CharacterData is
        // mapped back to a PageContent entity, because the base-class remove works on entities.
        CharacterData cData = findByPrimaryKey(publicationId, pageId);
        if (cData != null) {
            remove(MapperFactory.mapPageContentReference(cData));
        }
    }

    /**
     * Update.  Relative path is ignored as content is being retrieved out from the database
     *
     * @param page
     * @param originalRelativePath
     * @param newRelativePath
     * @throws com.telmerex.broker.StorageException
     */
    @Override
    public void update(CharacterData page, String originalRelativePath, String newRelativePath) throws StorageException {
        // Paths are ignored because only the database row changes. No file is moved.
        update(MapperFactory.mapPageContentReference(page));
    }

}
