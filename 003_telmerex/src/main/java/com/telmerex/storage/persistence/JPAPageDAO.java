/*
 * Reads and writes page content for the DAO's namespace through the JPA base class. Callers work
 * with CharacterData, while queries and writes use the PageContent entity, and
 * MapperFactory.mapPageContentReference converts in both directions. Every lookup binds the DAO's
 * namespace id together with the publication id and, for single pages, the page id. Removal first
 * runs the primary-key lookup, so it costs one query and does nothing when no row matches.
 */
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
 * Prototype scope gives each lookup of this bean a fresh instance, so the storage id and entity
 * managers passed to a constructor belong to that one caller.
 */
@Component ("JPAPageDAO")
@Scope ("prototype")
public class JPAPageDAO extends JPABaseDAO implements PageDAO {

    public JPAPageDAO (String storageId, EntityManagerFactory em, String clazz) {
        super(storageId, em, clazz);
    }

    public JPAPageDAO (String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String clazz) {
        super(storageId, entityManagerFactory, entityManager, clazz);
    }

    @Override
    public void create(CharacterData pageContent, String id) throws StorageException {
        // The CharacterData is mapped to a PageContent entity first, because the base create
        // persists entities, not the caller-facing data type.
        create(MapperFactory.mapPageContentReference(pageContent));
    }

    @Override
    public Collection<CharacterData> findAll(int publicationId) throws StorageException {
        ArrayList<CharacterData> result = new ArrayList<CharacterData>();
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", getNamespaceId());
        queryParams.put("publicationId", publicationId);
        String query = "from PageContent p where p.namespaceId = :namespaceId and p.publicationId = :publicationId";
        // The query binds only the namespace and publication, so every page of that publication in
        // this namespace comes back.
        List<PageContent> pageContents = executeQueryListResult(query, queryParams);
        // Each entity is converted one by one into the caller's type, and an empty query result
        // gives an empty list, never null.
        for (PageContent pc : pageContents) {
            result.add(MapperFactory.mapPageContentReference(pc));
        }
        return result;
    }

    @Override
    public CharacterData findByPrimaryKey(int publicationId, int pageId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("namespaceId", getNamespaceId());
        queryParams.put("publicationId", publicationId);
        queryParams.put("pageId", pageId);
        String query = "from PageContent p where p.namespaceId = :namespaceId and p.publicationId = :publicationId and p.pageId = :pageId";
        PageContent result = (PageContent) executeQuerySingleResult(query, queryParams);
        return MapperFactory.mapPageContentReference(result);
    }

    @Override
    public void remove(int publicationId, int pageId, String path) throws StorageException {
        // Deletion goes through the namespace-scoped lookup and maps the found data back to an
        // entity. Only a page in this DAO's namespace can be removed, and a miss returns quietly
        // without an exception.
        CharacterData cData = findByPrimaryKey(publicationId, pageId);
        if (cData != null) {
            remove(MapperFactory.mapPageContentReference(cData));
        }
    }

    @Override
    public void update(CharacterData pageContent, String oldIdentifier, String newIdentifier) throws StorageException {
        // The same mapping as create is applied, so the base update receives a PageContent entity
        // built from the data.
        update(MapperFactory.mapPageContentReference(pageContent));
    }
}
