/*
 * Reads and writes LinkInfo rows through the query helpers inherited from JPABaseDAO. Each finder
 * builds a JPQL string and a map of named parameters, then passes both to executeQuerySingleResult
 * or executeQueryListResult. A link is keyed by publication, page, component, template and
 * position, and links can be fetched per component or per page. storeByPage replaces a page's
 * whole link set with a bulk delete, a flush, then one create per entry. Both constructors forward
 * to JPABaseDAO; the second also passes a ready EntityManager.
 */
package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.LinkInfo;
import com.telmerex.storage.dao.LinkInfoDAO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component("JPALinkInfoDAO")
@Scope("prototype")
public class JPALinkInfoDAO extends JPABaseDAO implements LinkInfoDAO {
    private static final Logger LOG = LoggerFactory.getLogger(JPALinkInfoDAO.class);

    public JPALinkInfoDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, entityManagerFactory, storageName);
    }

    public JPALinkInfoDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName) {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }

    /**
     * Matches all five key columns together, so one row at most is expected. Each map key must
     * equal a :name placeholder in the query text.
     */
    public LinkInfo findByPrimaryKey(int publicationId, int pageId, int componentId, int templateId, int componentPosition) throws StorageException
    {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from LinkInfo l where l.publicationId = :publicationId");
        queryBuilder.append(" and l.pageId = :pageId");
        queryBuilder.append(" and l.componentId = :componentId");
        queryBuilder.append(" and l.templateId = :templateId");
        queryBuilder.append(" and l.componentPosition = :componentPosition");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("pageId", pageId);
        queryParams.put("componentId", componentId);
        queryParams.put("templateId", templateId);
        queryParams.put("componentPosition", componentPosition);

        return executeQuerySingleResult(queryBuilder.toString(), queryParams);
    }

    /**
     * Returns every link for the component within the publication, across all pages and templates.
     */
    public List<LinkInfo> findByComponent(int publicationId, int componentId) throws StorageException
    {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from LinkInfo l where l.publicationId = :publicationId");
        queryBuilder.append(" and l.componentId = :componentId");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("componentId", componentId);

        return executeQueryListResult(queryBuilder.toString(), queryParams);
    }

    /**
     * Same filter pattern as findByComponent, but on page instead of component; the debug line
     * logs both ids before the query runs.
     */
    public List<LinkInfo> findByPage(int publicationId, int pageId) throws StorageException
    {
        LOG.debug("findByPage, publicationId={}, pageId={}", publicationId, pageId);

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from LinkInfo l where l.publicationId = :publicationId");
        queryBuilder.append(" and l.pageId = :pageId");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("pageId", pageId);

        return executeQueryListResult(queryBuilder.toString(), queryParams);
    }

    public void create(LinkInfo linkInfo)  throws StorageException {
        super.create(linkInfo);
    }

    public void remove(LinkInfo linkInfo)  throws StorageException {
        super.remove(linkInfo);
    }

    /**
     * Bulk JPQL delete run through executeQueryUpdate, so all links of the page go in one
     * statement rather than being loaded and removed one by one.
     */
    public void removeByPage(int publicationId, int pageId) throws StorageException
    {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("delete from LinkInfo l where l.publicationId = :publicationId");
        queryBuilder.append(" and l.pageId = :pageId");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("pageId", pageId);

        executeQueryUpdate(queryBuilder.toString(), queryParams);
    }

    /**
     * Replaces the page's links by deleting them all, flushing, then creating each given entry in
     * list order. An empty list leaves the page with no links. A null list throws
     * NullPointerException at the loop, after the delete has already run.
     */
    public void storeByPage(int publicationId, int pageId, String url, List<LinkInfo> linkInfo) throws StorageException {
        removeByPage(publicationId, pageId);
        flush();

        for (LinkInfo lInfo : linkInfo){
             create(lInfo);
        }

    }
}
