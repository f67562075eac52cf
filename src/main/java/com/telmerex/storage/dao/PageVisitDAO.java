/*
 * Declares storing, updating and finding page visit records by page, user and timeframe.
 */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.PageVisit;

import java.util.Vector;

public interface PageVisitDAO extends BaseDAO {

    public void store(PageVisit pageVisit) throws StorageException;

    public void update(PageVisit pageVisit, int timeframeId) throws StorageException;

    public Vector<PageVisit> findByTimeframeId(int publicationId, int pageId, int timeframeId) throws StorageException;

    /**
     * pageId comes before publicationId here, the reverse of findByTimeframeId.
     */
    public Vector<PageVisit> findByUserAndTimeframeId(int pageId, int publicationId, int userId, int timeframeId) throws StorageException;

    /**
     * This lookup takes no publicationId.
     */
    public PageVisit findByPageUserAndTimeframeId(int pageId, int userId, int timeframeId) throws StorageException;
}
