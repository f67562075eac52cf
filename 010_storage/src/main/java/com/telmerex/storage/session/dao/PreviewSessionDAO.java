/*
 * Declares the storage operations for preview session rows: create, look up, update and delete by
 * session id, plus two time-based queries that the JPA implementation answers from the expiration
 * date.
 */
package com.telmerex.storage.session.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.session.model.PreviewSession;

import java.util.Date;
import java.util.List;

public interface PreviewSessionDAO extends BaseDAO
{
    PreviewSession store(PreviewSession previewSession) throws StorageException;

    PreviewSession findByPrimaryKey(String previewSessionId) throws StorageException;

    PreviewSession update(PreviewSession previewSession) throws StorageException;

    void remove(String previewSessionId) throws StorageException;

    PreviewSession getSessionWithClosestExpirationDate(Date referenceDate);

    List<PreviewSession> getExpiredSessions() throws StorageException;
}
