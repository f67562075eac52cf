/*
 * JPA-backed store for session items. Single-item lookup and removal match all three key columns,
 * while findBySessionId, removeItems and getNoOfItemsForSessionId narrow by session id, alone or
 * with instance name. Every query method builds a JPQL string with named parameters and passes it
 * to an inherited JPABaseDAO helper; store and update pass the whole entity to the base create and
 * update instead.
 */
package com.telmerex.storage.session.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.persistence.JPABaseDAO;
import com.telmerex.storage.session.dao.PreviewSessionItemDAO;
import com.telmerex.storage.session.model.PreviewSessionItem;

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
 * Prototype scope gives each lookup of this bean a separate instance.
 */
@Component("JPAPreviewSessionItemDAO")
@Scope("prototype")
public class JPAPreviewSessionItemDAO extends JPABaseDAO implements PreviewSessionItemDAO
{
    private final Logger log = LoggerFactory.getLogger(JPAPreviewSessionItemDAO.class);

    public JPAPreviewSessionItemDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName)
    {
        super(storageId, entityManagerFactory, storageName);
    }

    /**
     * This overload also receives an EntityManager, which it passes to the base class alongside
     * the factory.
     */
    public JPAPreviewSessionItemDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName)
    {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }

    @Override
    public PreviewSessionItem store(PreviewSessionItem previewSessionItem) throws StorageException
    {
        log.debug("Storing PreviewSessionItem: {}", previewSessionItem);
        return (PreviewSessionItem) super.create(previewSessionItem);
    }

    @Override
    public PreviewSessionItem findByPrimaryKey(String previewSessionId, String previewSessionObjectKey, String instanceName) throws StorageException
    {
        log.debug("Retrieving PreviewSessionItem by sessionId: {}, sessionObjectKey: {} and instanceName: {}", previewSessionId, previewSessionObjectKey, instanceName);

        final StringBuilder sb = new StringBuilder();
        // All three parts of the composite key are needed to pick a single row; the same session
        // and object key can exist once per instance name.
        sb.append("select si from PreviewSessionItem si where si.previewSessionId = :id and si.previewSessionObjectKey = :key and si.instanceName = :instance");
        final Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("id", previewSessionId);
        queryParams.put("key", previewSessionObjectKey);
        queryParams.put("instance", instanceName);

        return (PreviewSessionItem) super.executeQuerySingleResult(sb.toString(), queryParams);
    }

    @Override
    public List<PreviewSessionItem> findBySessionId(String previewSessionId) throws StorageException
    {
        log.debug("Retrieving PreviewSessionItems by sessionId: {}.", previewSessionId);
        final StringBuilder sb = new StringBuilder();
        // Matches on session id only, so items of every instance name in the session are returned
        // together.
        sb.append("select si from PreviewSessionItem si where si.previewSessionId=:id");
        final Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("id", previewSessionId);

        return super.executeQueryListResult(sb.toString(), queryParams);
    }

    @Override
    public PreviewSessionItem update(PreviewSessionItem previewSessionItem) throws StorageException
    {
        log.debug("Update PreviewSessionItem with: {}", previewSessionItem);
        return (PreviewSessionItem) super.update(previewSessionItem);
    }

    @Override
    public void remove(String previewSessionId, String previewSessionObjectKey, String instanceName) throws StorageException
    {
        final StringBuilder sb = new StringBuilder();
        // A bulk JPQL delete; entities for this key already loaded in the persistence context are
        // not updated by it, as JPA bulk operations bypass that context.
        sb.append("delete from PreviewSessionItem si where si.previewSessionId = :id and si.previewSessionObjectKey = :key and si.instanceName = :instance");
        final Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("id", previewSessionId);
        queryParams.put("key", previewSessionObjectKey);
        queryParams.put("instance", instanceName);

        super.executeQueryUpdate(sb.toString(), queryParams);
    }

    @Override
    public int removeItems(String previewSessionId, String instanceName) throws StorageException
    {
        log.debug("Removing all items from the session with sessionId: {} and owned by the instance: {}", previewSessionId, instanceName);
        final StringBuilder sb = new StringBuilder();
        // Leaves out the object key, so every item of the session owned by the given instance
        // goes: for items (s1,k1,A), (s1,k2,A) and (s1,k1,B), removeItems("s1","A") deletes the
        // first two and leaves the third.
        sb.append("delete from PreviewSessionItem si where si.previewSessionId = :id and si.instanceName = :instance");
        final Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("id", previewSessionId);
        queryParams.put("instance", instanceName);

        // Passes on the base update call's int result, which for a JPQL delete is the number of
        // rows removed, 2 in the example above.
        return super.executeQueryUpdate(sb.toString(), queryParams);
    }

    public long getNoOfItemsForSessionId(String previewSessionId) throws StorageException
    {
        final StringBuilder sb = new StringBuilder();
        // Counts across all instance names; JPQL count yields a Long, which the cast unboxes to
        // the long return type.
        sb.append("select count(*) from PreviewSessionItem si where si.previewSessionId = :id");
        final Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("id", previewSessionId);

        return (Long) super.executeQuerySingleResult(sb.toString(), queryParams);
    }
}
