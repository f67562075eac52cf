package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.TimeFrame;

/**
 * A container for timeframe operations to the DA layer.
 */
public interface TimeFrameDAO extends BaseDAO {

    /**
     * Gets the timeframe with the specified identifier from the Database.
     *
     * @param timeFrameId identifier of the timeframe to retrieve
     * @return a <code>TimeFrame</code> object for the specified identifier or null
     *         if no <code>Timeframe</code> is found
     * @throws StorageException internal DA operation exception
     */
    public TimeFrame findById(int timeFrameId) throws StorageException;

    /**
     * Read the last timeframe for a particular presentation
     * @param publicationId The identifier of the publication id to read the timeframe
     * @return the last <code>TimeFrame</code> object for the specified identifier
     * @throws StorageException internal DA operation exception
     */
    public TimeFrame findLastByPresentationId(int publicationId) throws StorageException;

    /**
     * Stores the timeframe into the DA layer.
     * Initializes the identifier of the persisted <code>TimeFrame</code> and returns the stored object or the
     * (already stored) object if the identifier was already set.
     * @param timeFrame timeframe stored into the database
     * @return the stored object with the identifier initialized.
     * @throws StorageException internal DA operation exception
     */
    public TimeFrame create(TimeFrame timeFrame) throws StorageException;

    /**
     * Updates a time-frame record.
     * The timeframe passed in must have an <u> identifier set </u>, otherwise
     * new timeframe is created.
     * @param timeFrame timeframe to update
     * @return the updated timeframe
     * @throws StorageException internal DA operation exception
     */
    public TimeFrame update(TimeFrame timeFrame) throws StorageException;

    /**
     * Updates the endDate field in a time-frame and updates this record.
     * The timeframe passed in must have an <u> identifier set </u>, otherwise
     * new timeframe is created.
     * @param timeFrame timeframe to close
     * @return the closed timeframe
     * @throws StorageException internal DA operation exception
     */
    public TimeFrame close(TimeFrame timeFrame) throws StorageException;

    /**
     * Deletes the timeframe from the DA layer.
     * The timeframe passed in must have an <u> identifier set </u>, otherwise
     * exception is thrown.
     * @param timeFrame timeframe to remove
     * @throws StorageException internal DA operation exception when identifier is not set
     */
    public void remove(TimeFrame timeFrame) throws StorageException;


}
