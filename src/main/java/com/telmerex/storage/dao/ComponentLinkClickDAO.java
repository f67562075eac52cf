/*
 * Declares load, store, update, remove and finder calls for component link click records; no
 * method carries storage annotations, so none names a paired read or write.
 */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ComponentLinkClick;

import java.util.List;

public interface ComponentLinkClickDAO extends BaseDAO {

    public void load(ComponentLinkClick componentLinkClick) throws StorageException;

    public void store(ComponentLinkClick componentLinkClick) throws StorageException;

    /**
     * Takes the click count as a separate argument next to the record.
     */
    public void update(ComponentLinkClick componentLinkClick, int clickCount) throws StorageException;

    public void remove(ComponentLinkClick componentLinkClick) throws StorageException;

    /**
     * The key has four parts, timeframeId included.
     */
    public ComponentLinkClick findByPrimaryKey(int publicationId, int sourcePageId, int componentId, int timeframeId) throws StorageException;

    public List<ComponentLinkClick> findByTimeFrameId(int publicationId, int timeframeId) throws StorageException;

    public List<ComponentLinkClick> findByUserAndTimeFrameId(int publicationId, int componentId, int timeframeId) throws StorageException;

}
