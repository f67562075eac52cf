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

/**
 * Extends LinkInfoDAO
 */
@Component("JPALinkInfoDAO")
@Scope(value = "prototype")
public class JPALinkInfoDAO extends JPABaseDAO implements LinkInfoDAO {
    private static final Logger LOG = LoggerFactory.getLogger(JPALinkInfoDAO.class);

    /**
     * Constructor
     *
     * @param storageId
     */
    public JPALinkInfoDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, entityManagerFactory, storageName);
    }

    /**
     * Constructor with an EntityManager
     *
     * @param storageId
     * @param entityManager
     */
    public JPALinkInfoDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName) {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }

    /**
     * Find LinkInfo by primary key
     * Finds the unique instance of LinkInfo by the combination of {@param publicationId, pageId, componentId, templateId, componentPosition}.
     *
     * @param publicationId
     * @param pageId
     * @param componentId
     * @param templateId
     * @param componentPosition
     * @return LinkInfo
     * @throws com.telmerex.broker.StorageException
     */
    @Override
    public LinkInfo findByPrimaryKey(int publicationId, int pageId, int componentId, int templateId, int componentPosition) throws StorageException {
        // All five fields together identify one link. Each map key must match a named placeholder
        // in the query text exactly.
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("pageId", pageId);
        queryParams.put("componentId", componentId);
        queryParams.put("templateId", templateId);
        queryParams.put("componentPosition", componentPosition);
        return executeQuerySingleResult(
                "from LinkInfo l" +
                        " where l.publicationId = :publicationId" +
                        " and l.pageId = :pageId" +
                        " and l.componentId = :componentId" +
                        " and l.templateId = :templateId" +
                        " and l.componentPosition = :componentPosition", queryParams);
    }

    /**
     * Find LinkInfo instances by component ID.
     * Finds all instances of LinkInfo that share the same {@param publicationId, componentId}.
     *
     * @param publicationId
     * @param componentId
     * @return List<LinkInfo>
     * @throws com.telmerex.broker.StorageException
     */
    @Override
    public List<LinkInfo> findByComponent(int publicationId, int componentId) throws StorageException {
        // One component can be linked from several pages, templates and positions, so this returns
        // a list rather than a single row.
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("componentId", componentId);
        return executeQueryListResult(
                "from LinkInfo l" +
                        " where l.publicationId = :publicationId" +
                        " and l.componentId = :componentId", queryParams);
    }

    /**
     * Find LinkInfo instances by page ID.
     * Finds all instances of LinkInfo that share the same {@param publicationId, pageId}.
     *
     * @param publicationId
     * @param pageId
     * @return List<LinkInfo>
     * @throws com.telmerex.broker.StorageException
     */
    @Override
    public List<LinkInfo> findByPage(int publicationId, int pageId) throws StorageException {
        LOG.debug("findByPage, publicationId={}, pageId={}", publicationId, pageId);
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("pageId", pageId);
        return executeQueryListResult(
                "from LinkInfo l" +
                        " where l.publicationId = :publicationId" +
                        " and l.pageId = :pageId", queryParams);
    }

    /**
     * Create an instance of LinkInfo
     *
     * @param linkInfo
     * @throws com.telmerex.broker.StorageException
     */
    @Override
    public void create(LinkInfo linkInfo) throws StorageException {
        super.create(linkInfo);
    }

    /**
     * Remove a specific instance of LinkInfo
     *
     * @param linkInfo
     * @throws com.telmerex.broker.StorageException
     */
    @Override
    public void remove(LinkInfo linkInfo) throws StorageException {
        super.remove(linkInfo);
    }

    /**
     * Remove LinkInfo instances by page ID.
     * Removes instances of LinkInfo that share the same {@param publicationId, pageId}.
     *
     * @param publicationId
     * @param pageId
     * @throws com.telmerex.broker.StorageException
     */
    @Override
    public void removeByPage(int publicationId, int pageId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<>();
        queryParams.put("publicationId", publicationId);
        queryParams.put("pageId", pageId);
        // A JPQL bulk delete runs directly in the database and bypasses the persistence context.
        // LinkInfo entities already loaded in this EntityManager are not removed from it or
        // refreshed.
        executeQueryUpdate(
                "delete from LinkInfo l" +
                        " where l.publicationId = :publicationId" +
                        " and l.pageId = :pageId", queryParams);
    }

    /**
     * Create LinkInfo instances by page ID.
     * It is assumed that the collection of LinkInfo share the same {@param publicationId, pageId}.
     * This method will erase all pre-existing LinkInfo for {@param publicationId, pageId} and create a new set of LinkInfo items.
     *
     * @param publicationId
     * @param pageId
     * @param url
     * @param linkInfo
     */
    @Override
    public void storeByPage(int publicationId, int pageId, String url, List<LinkInfo> linkInfo) throws StorageException {
        // Replaces the page's links wholesale. Every existing row for this publication and page is
        // deleted first, so a link left out of the new list disappears, and an empty list leaves
        // the page with no links at all.
        removeByPage(publicationId, pageId);
        // Pushes the delete to storage before any create, so new rows that reuse an old five-field
        // key do not clash with the rows being replaced. Creating before deleting would let the
        // delete wipe out the new items as well.
        flush();
        // Items are created exactly as given. Their publication and page are not compared with the
        // arguments, so callers must pass only links that belong to this page.
        for (LinkInfo lInfo : linkInfo) {
            create(lInfo);
        }
    }

}
