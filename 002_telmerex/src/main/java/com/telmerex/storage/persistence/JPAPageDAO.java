/*
 * Stores page content as PageContent entities while callers work with CharacterData, converting in
 * both directions through MapperFactory.mapPageContentReference. Lookups build JPQL with named
 * parameters and run it through the inherited query helpers. create, remove and update hand the
 * mapped entity to JPABaseDAO.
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

@Component("JPAPageDAO")
@Scope("prototype")
public class JPAPageDAO extends JPABaseDAO implements PageDAO {

    public JPAPageDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, entityManagerFactory, storageName);
    }

    public JPAPageDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName) {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }

    /**
     * Converts the CharacterData into a PageContent entity before persisting it.
     */
    public void create(CharacterData page, String relativePath)  throws StorageException {
        create(MapperFactory.mapPageContentReference(page));
    }

    /**
     * Maps each PageContent of the publication back to CharacterData; with no matching rows the
     * returned list is empty.
     */
    public Collection<CharacterData> findAll(int publicationId) throws StorageException
    {
        ArrayList<CharacterData> result = new ArrayList<CharacterData>();

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from PageContent p where p.publicationId = :publicationId");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);

        List<PageContent> pageContents = executeQueryListResult(queryBuilder.toString(), queryParams);

        for(PageContent pc : pageContents){
            result.add(MapperFactory.mapPageContentReference(pc));
        }

        return result;
    }

    /**
     * Filters on publication and page together, and maps the single result to CharacterData before
     * returning it.
     */
    public CharacterData findByPrimaryKey(int publicationId, int pageId) throws StorageException
    {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from PageContent p where p.publicationId = :publicationId");
        queryBuilder.append(" and p.pageId = :pageId");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("pageId", pageId);

        PageContent result = executeQuerySingleResult(queryBuilder.toString(), queryParams);
        return MapperFactory.mapPageContentReference(result);
    }

    /**
     * Looks the page up first and removes it only when the lookup is non-null, so a missing page
     * is a no-op. The found CharacterData is mapped back to an entity for the removal.
     */
    public void remove(int publicationId, int pageId, String relativePath) throws StorageException
    {
        CharacterData cData = findByPrimaryKey(publicationId, pageId);
        if (cData != null) remove(MapperFactory.mapPageContentReference(cData));
    }

    /**
     * Maps the page to its entity form and passes it to the base update.
     */
    public void update(CharacterData page, String originalRelativePath, String newRelativePath) throws StorageException
    {
        update(MapperFactory.mapPageContentReference(page));
    }
}
