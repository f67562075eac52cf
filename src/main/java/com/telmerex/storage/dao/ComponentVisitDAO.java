/*
 * Declares load, store, update, remove and finder calls for component visit records, without
 * storage annotations.
 */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ComponentVisit;

import java.util.List;

public interface ComponentVisitDAO extends BaseDAO {

    public void load(ComponentVisit componentVisit) throws StorageException;

    public void store(ComponentVisit componentVisit) throws StorageException;

    /**
     * update takes the average time of stay as a double beside the record.
     */
    public void update(ComponentVisit componentVisit, double averageTimeOfStay) throws StorageException;

    public void remove(ComponentVisit componentVisit) throws StorageException;

    /**
     * Unlike the component link click key, this key has no timeframeId, though the list finders
     * below filter by one.
     */
    public ComponentVisit findByPrimaryKey(int publicationId, int sourcePageId, int componentId) throws StorageException;

    public List<ComponentVisit> findByTimeFrameId(int publicationId, int timeframeId) throws StorageException;

    public List<ComponentVisit> findByUserAndTimeFrameId(int publicationId, int componentId, int timeframeId) throws StorageException;

}
