/*
 * JPA-backed store for preview sessions. Each method builds a JPQL string with named parameters
 * and hands it to the inherited JPABaseDAO helpers, while store and update pass the whole entity
 * to the base create and update. Two queries split sessions around a point in time: one returns
 * those already expired as of now, the other the next to expire after a given date.
 */
package com.telmerex.storage.session.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.persistence.JPABaseDAO;
import com.telmerex.storage.session.dao.PreviewSessionDAO;
import com.telmerex.storage.session.model.PreviewSession;

import java.util.Date;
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
 * Prototype scope gives each lookup of this bean its own instance.
 */
@Component("JPAPreviewSessionDAO")
@Scope("prototype")
public class JPAPreviewSessionDAO extends JPABaseDAO implements PreviewSessionDAO
{
    
    private final Logger log = LoggerFactory.getLogger(JPAPreviewSessionDAO.class);

    public JPAPreviewSessionDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName)
    {
        super(storageId, entityManagerFactory, storageName);
    }

    public JPAPreviewSessionDAO(String storageId, EntityManagerFactory EntityManagerFactory, EntityManager EntityManager, String storageName)
    {
        super(storageId, EntityManagerFactory, EntityManager, storageName);
    }

    @Override
    public PreviewSession store(PreviewSession previewSession) throws StorageException
    {
        log.debug("Storing PreviewSession: {}", previewSession);
        return (PreviewSession) super.create(previewSession);
    }

    @Override
    public PreviewSession findByPrimaryKey(String previewSessionId) throws StorageException
    {
        log.debug("Retrieving PreviewSession by sessionId: {}", previewSessionId);
        final StringBuilder sb = new StringBuilder();
        sb.append("select s from PreviewSession s where s.previewSessionId = :id");
        final Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("id", previewSessionId);

        return (PreviewSession) super.executeQuerySingleResult(sb.toString(), queryParams);
    }

    @Override
    public PreviewSession update(PreviewSession previewSession) throws StorageException
    {
        log.debug("Updating PreviewSession: {}", previewSession);
        return (PreviewSession) super.update(previewSession);
    }

    /**
     * A bulk JPQL delete: it removes only the PREVIEW_SESSIONS row, touches no item or mapping
     * rows with the same id, and under JPA rules does not update entities already loaded in the
     * persistence context.
     */
    @Override
    public void remove(final String previewSessionId) throws StorageException
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("delete from PreviewSession s where s.previewSessionId = :id");
        final Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("id", previewSessionId);

        super.executeQueryUpdate(sb.toString(), queryParams);
    }

    @Override
    public List<PreviewSession> getExpiredSessions() throws StorageException
    {
        log.trace("Retrieving all expired sessions.");
        final StringBuilder sb = new StringBuilder();
        sb.append("select s from PreviewSession s where s.expirationDate<=:expirationDate");
        final Map<String, Object> queryParams = new HashMap<String, Object>();
        // The cut-off is taken at call time, and the <= comparison means a session expiring at
        // exactly that instant already counts as expired.
        queryParams.put("expirationDate", new Date());

        return super.executeQueryListResult(sb.toString(), queryParams);
    }

    @Override
    public PreviewSession getSessionWithClosestExpirationDate(Date referenceDate)
    {
        final StringBuilder sb = new StringBuilder();
        // The strict > excludes a session expiring exactly at the reference date, and ascending
        // order puts the earliest remaining expiration first: with expirations 10:00, 10:05 and
        // 10:10 and a reference of 10:05, the result is the 10:10 session.
        sb.append("select s from PreviewSession s where s.expirationDate > :ref_date order by s.expirationDate ASC");
        final Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("ref_date", referenceDate);
        List<PreviewSession> sessions = super.executeQueryListResult(sb.toString(), queryParams, 1);

        // An empty result, when nothing expires after the reference date, yields null rather than
        // an exception.
        return sessions.isEmpty() ? null : sessions.get(0);
    }

}
