package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.CustomerCharacteristic;
import com.telmerex.storage.TrackingKey;
import com.telmerex.storage.User;

import java.util.List;

/**
 * Manages operations that act on personalization storages.
 *
 */
public interface PersonalizationDAO extends BaseDAO {

	/**
	 * Creates a {@link User} entity. The user entity must not exist
	 * already, otherwise a {@link com.telmerex.broker.UniqueConstraintViolationException} will be thrown.
	 *
	 * @param user The user to create
	 * @return The user entity updated with a generated identifier
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public User create(User user) throws StorageException;

	/**
	 * Creates a {@link TrackingKey} entity. The trackingKey entity must not exist
	 * already, otherwise a {@link com.telmerex.broker.UniqueConstraintViolationException} will be thrown.
	 * On creation of a trackingKey the provided user should exist in the database
	 *
	 * @param trackingKey The trackingKey to create
	 * @return The trackingKey entity updated with a generated identifier
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public TrackingKey create(TrackingKey trackingKey) throws StorageException;

	/**
	 * Creates a {@link CustomerCharacteristic} entity. The customerCharacteristic entity must not exist
	 * already, otherwise a {@link com.telmerex.broker.UniqueConstraintViolationException} will be thrown.
	 * On creation of a customerCharacteristic the provided user should exist in the database
	 *
	 * @param customerCharacteristic The customerCharacteristic to create
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public void create(CustomerCharacteristic customerCharacteristic) throws StorageException;

	/**
	 * Updates a {@link User} entity.
	 *
	 * @param user The user to update
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 * @return {@link User} the stored User.
	 */
	public User update(User user) throws StorageException;

	/**
	 * Updates a {@link TrackingKey} entity.
	 * If the TrackingKey entity is in the database, update it with the new
	 * values. If it does not exist, create a new entity using all the information
	 * provided by the trackingKey object. The user provided with the trackingKey
	 * should exist in the database.
	 *
	 * @param trackingKey The TrackingKey to update
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public void update(TrackingKey trackingKey) throws StorageException;

	/**
	 * Updates a {@link com.telmerex.storage.CustomerCharacteristic} entity.
	 * If the CustomerCharacteristic entity is in the database, update it with the new
	 * values. If it does not exist, create a new entity using all the information
	 * provided by the customerCharacteristic object. The user provided with the
	 * customerCharacteristic should exist in the database.
	 *
	 * @param customerCharacteristic The CustomerCharacteristic to update
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public void update(CustomerCharacteristic customerCharacteristic) throws StorageException;

	/**
	 * Removes a {@link User} entity along with all dependent entities.
	 * The user entity must exist in the database otherwise
	 * nothing will be removed.
	 *
	 * @param user The user to remove
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public void remove(User user) throws StorageException;

	/**
	 * Removes a {@link TrackingKey} entity.
	 * The trackingKey entity must exist in the database otherwise
	 * no trackingKey will be removed.
	 * Deletion means to delete all the relationships and count for
	 * this entity
	 *
	 * @param trackingKey The trackingKey to remove
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public void remove(TrackingKey trackingKey) throws StorageException;

	/**
	 * Removes a {@link CustomerCharacteristic} entity.
	 * The customerCharacteristic entity must exist in the database otherwise
	 * no customerCharacteristic will be removed.
	 * Deletion means to delete all the relationships and count for
	 * this entity
	 *
	 * @param customerCharacteristic The customerCharacteristic to remove
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public void remove(CustomerCharacteristic customerCharacteristic) throws StorageException;

    /**
     * Removes {@link User} entities by name, along with all dependent entities.
     * @param name of the user to remove
     * @throws StorageException encapsulates the underlying storage specific exception
     */
    public void removeUsersByUserName(String name) throws StorageException;

	/**
	 * Finds a {@link com.telmerex.storage.User}
	 * entity based on its id.
	 *
	 * @param id Primary key of a user to search for
	 * @return The {@link com.telmerex.storage.User} identified by
	 *         provided primary key or null if no user was found
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public User getUserById(int id) throws StorageException;

	/**
	 * Finds all {@link com.telmerex.storage.User} entities belonging
	 * to a publication identified by publication id.
	 *
	 * @param publicationId Publication identifier
	 * @return A list of resulting {@link com.telmerex.storage.User}
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public List<User> findAllUsersByPresentationId(int publicationId) throws StorageException;

	/**
	 * Finds all {@link com.telmerex.storage.User} entities
	 * which have the max modification date for name
	 *
	 * @return A list of the resulting users
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public List<User> findAllUsersByMaxModificationDate() throws StorageException;

	/**
	 * Find a single {@link com.telmerex.storage.User} entity based on its
	 * name and publication id or null if none found.
	 *
	 * @param name User name used to query database
	 * @param publicationId Id of the publication the user belongs to
	 * @return A user or null if none found
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public User findUserByNameAndPresentationId(String name, int publicationId) throws StorageException;

    /**
     * Finds all {@link com.telmerex.storage.User} entities in the database with the given name
     * In the Storage Management interface this is the name of the personalization storage.
     * A storage with this name can exist in many publications.
     * @param name The name of the storage
     * @return A list of users
     */
    public List <User> findUsersByName(String name);

	/**
	 * Find the {@link com.telmerex.storage.TrackingKey} with the given name
	 * for a specific user
	 *
	 * @param name Tracking key name
	 * @param user  {@link com.telmerex.storage.User}
	 * @return The resulting trackingKey for provided user
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public TrackingKey findTrackingKeyByNameAndUser(String name, User user) throws StorageException;

	/**
	 * Find all {@link com.telmerex.storage.TrackingKey} for a specific user
	 * object
	 *
	 * @param user {@link com.telmerex.storage.User}
	 * @return The resulting trackingKeys for provided user
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public List<TrackingKey> findAllTrackingKeyByUser(User user) throws StorageException;

	/**
	 * Decrement {@link com.telmerex.storage.TrackingKey} count by value
	 * passsed as parameter for a specific user
	 *
	 * @param decrementBy	the value decrement by
	 * @param user {@link com.telmerex.storage.User}
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public void decrementTrackingKeysForUser(int decrementBy, User user) throws StorageException;

	/**
	 * Remove {@link com.telmerex.storage.TrackingKey} which have a count which is smaller than 1
	 * for a specific user
	 *
	 * @param user {@link com.telmerex.storage.User}
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public void removeTrackingKeysWithZeroAndLowerValuesForUser(User user) throws StorageException;

	/**
	 * Find a {@link com.telmerex.storage.CustomerCharacteristic} by name for a given user
	 *
	 * @param name {@link com.telmerex.storage.CustomerCharacteristic}'s name
	 * @param user {@link com.telmerex.storage.User}
	 * @return {@link com.telmerex.storage.CustomerCharacteristic}
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public CustomerCharacteristic findCustomerCharacteristicByNameAndUser(String name, User user) throws StorageException;

	/**
	 * Find all {@link com.telmerex.storage.CustomerCharacteristic} for a given user
	 *
	 *
	 * @param user {@link com.telmerex.storage.User}
	 * @return list of {@link com.telmerex.storage.CustomerCharacteristic}
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public List<CustomerCharacteristic> findAllCustomerCharacteristicByUser(User user) throws StorageException;

	/**
	 * For a specific user filter {@link com.telmerex.storage.CustomerCharacteristic} with
	 * a specific value
	 *
	 * @param userName name of the user
	 * @param filterValue value to filter the characteristics by
	 * @return List of {@link com.telmerex.storage.CustomerCharacteristic}
	 * @throws com.telmerex.broker.StorageException encapsulate the underlying storage specific exception
	 */
	public List<CustomerCharacteristic> findAllCustomerCharacteristicByUserName(
		          String userName, String filterValue) throws StorageException;
}
