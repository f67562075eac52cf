package com.telmerex.storage.persistence;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.CustomerCharacteristic;
import com.telmerex.storage.TrackingKey;
import com.telmerex.storage.User;
import com.telmerex.storage.dao.PersonalizationDAO;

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
 * Prototype-scoped DAO for users, tracking keys and customer characteristics. All values reach the
 * queries as named parameters.
 */
@Component ("JPAPersonalizationDAO")
@Scope (value = "prototype")
public class JPAPersonalizationDAO extends JPABaseDAO implements PersonalizationDAO {

    private final static Logger LOG = LoggerFactory.getLogger(JPAPersonalizationDAO.class);

    /**
     * 
     * @param storageId
     *            The StorageId that is assigned to this DAO.
     * @param entityManagerFactory
     *            A single {@code EntityManagerFactory} that is used to create
     *            {@code EntityManagers} in the single threaded mode.
     * @param storageName
     *            The name of the storage.
     */
    public JPAPersonalizationDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, entityManagerFactory, storageName);
    }

    /**
     * 
     * @param storageId
     *            The StorageId that is assigned to this DAO.
     * @param entityManagerFactory
     *            A single {@code EntityManagerFactory} that is used to create
     *            {@code EntityManagers} in the single threaded mode.
     * @param entityManager
     *            An {@code EntityManager} that is used as main
     *            {@code EntityManager} for the thread.
     * @param storageName
     *            The name of the storage.
     */
    public JPAPersonalizationDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName) {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }

    /**
     * <p>
     * Description copied from {@link PersonalizationDAO#create}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public User create(User user) throws StorageException {
        // toString runs even when debug logging is off, so a null user throws NullPointerException
        // here before anything is stored.
        LOG.debug("Creating " + user.toString());
        return super.create(user);
    }

    /**
     * <p>
     * Description copied from {@link PersonalizationDAO#create}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public TrackingKey create(TrackingKey trackingKey) throws StorageException {
        LOG.debug("Creating " + trackingKey.toString());
        return super.create(trackingKey);
    }

    /**
     * <p>
     * Description copied from {@link PersonalizationDAO#create}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public void create(CustomerCharacteristic characteristic) throws StorageException {
        LOG.debug("Creating " + characteristic.toString());
        super.create(characteristic);
    }

    /**
     * <p>
     * Description copied from {@link PersonalizationDAO#update}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public User update(User user) throws StorageException {
        return super.update(user);
    }

    /**
     * <p>
     * Description copied from {@link PersonalizationDAO#update}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public void update(TrackingKey trackingKey) throws StorageException {
        super.update(trackingKey);
    }

    /**
     * <p>
     * Description copied from {@link PersonalizationDAO#update}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public void update(CustomerCharacteristic characteristic) throws StorageException {
        super.update(characteristic);
    }

    /**
     * <p>
     * Description copied from {@link PersonalizationDAO#remove}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public void remove(User user) throws StorageException {
        super.remove(user);
    }

    /**
     * <p>
     * Description copied from {@link PersonalizationDAO#remove}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public void remove(TrackingKey trackingKey) throws StorageException {
        super.remove(trackingKey);
    }

    /**
     * <p>
     * Description copied from {@link PersonalizationDAO#remove}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public void remove(CustomerCharacteristic characteristic) throws StorageException {
        super.remove(characteristic);
    }

    /**
     * <p>
     * Description copied from {@link PersonalizationDAO#getUserById}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public User getUserById(int userId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("userId", userId);
        return (User) executeQuerySingleResult("from User u where u.userId = :userId", queryParams);
    }

    /**
     * <p>
     * Description copied from
     * {@link PersonalizationDAO#findAllUsersByPresentationId}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public List<User> findAllUsersByPresentationId(int presentationId) throws StorageException {

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("presentationId", presentationId);
        return executeQueryListResult("from User u where u.presentationId = :presentationId", queryParams);
    }

    /**
     * <p>
     * Description copied from
     * {@link PersonalizationDAO#findUserByNameAndPresentationId}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public User findUserByNameAndPresentationId(String userName, int presentationId) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("userLogin", userName);
        queryParams.put("presentationId", presentationId);
        List<User> foundUsers = executeQueryListResult("from User u where u.userLogin = :userLogin and u.presentationId = :presentationId", queryParams);
        // Several users can match, and the query has no order by, so which one is first is not
        // fixed. No match returns null.
        return (foundUsers.isEmpty() ? null : foundUsers.get(0));
    }
    
    /**
     * {@inheritDoc} 
     */
    @Override
    public List<User> findUsersByName(String userName) {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("userLogin", userName);
        List<User> foundUsers = executeQueryListResult("from User u where u.userLogin = :userLogin", queryParams);
        // Returns null rather than an empty list when no user has this login, so callers must
        // check for null.
        return (foundUsers.isEmpty() ? null : foundUsers);
    }

    /**
     * <p>
     * Description copied from
     * {@link PersonalizationDAO#findTrackingKeyByNameAndUser}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public TrackingKey findTrackingKeyByNameAndUser(String name, User user) throws StorageException {

        Map<String, Object> queryParams = new HashMap<String, Object>();
        // The user must not be null. Only its id takes part in the query.
        queryParams.put("userId", user.getUserId());
        queryParams.put("name", name);
        return (TrackingKey) executeQuerySingleResult("from TrackingKey tk where tk.userId = :userId and tk.name = :name", queryParams);
    }

    /**
     * <p>
     * Description copied from {@link PersonalizationDAO#findAllTrackingKeyByUser}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public List<TrackingKey> findAllTrackingKeyByUser(User user) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("userId", user.getUserId());
        return executeQueryListResult("from TrackingKey tk where tk.userId = :userId", queryParams);
    }

    /**
     * <p>
     * Description copied from {@link PersonalizationDAO#decrementTrackingKeysForUser}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public void decrementTrackingKeysForUser(int decrement, User user) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("decrement", decrement);
        queryParams.put("userId", user.getUserId());
        // Bulk update: it lowers every key of the user in one statement and skips already-loaded
        // TrackingKey entities. Values can drop to zero or below. For example, 3 with decrement 5
        // becomes -2, which removeTrackingKeysWithZeroAndLowerValuesForUser then deletes. The
        // count logged is rows updated.
        int deletedEntities = executeQueryUpdate("update TrackingKey tk set tk.value = tk.value - :decrement where tk.userId = :userId", queryParams);
        LOG.debug("{} row(s) affected.", deletedEntities);
    }

    /**
     * <p>
     * Description copied from
     * {@link PersonalizationDAO#removeTrackingKeysWithZeroAndLowerValuesForUser}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public void removeTrackingKeysWithZeroAndLowerValuesForUser(User user) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("userId", user.getUserId());
        // Removes keys whose value is zero or negative, the ones a decrement has used up.
        int deletedEntities = executeQueryUpdate("delete from TrackingKey tk where tk.userId = :userId and tk.value <= 0", queryParams);
        LOG.debug("{} row(s) affected.", deletedEntities);
    }

    /**
     * <p>
     * Description copied from
     * {@link PersonalizationDAO#findCustomerCharacteristicByNameAndUser}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public CustomerCharacteristic findCustomerCharacteristicByNameAndUser(String name, User user) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("userId", user.getUserId());
        queryParams.put("name", name);
        return (CustomerCharacteristic) executeQuerySingleResult("from CustomerCharacteristic cc where cc.userId = :userId and cc.name = :name", queryParams);
    }

    /**
     * <p>
     * Description copied from
     * {@link PersonalizationDAO#findAllCustomerCharacteristicByUser}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public List<CustomerCharacteristic> findAllCustomerCharacteristicByUser(User user) throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("userId", user.getUserId());
        return executeQueryListResult("from CustomerCharacteristic cc where cc.userId = :userId", queryParams);
    }

    /**
     * <p>
     * Description copied from {@link PersonalizationDAO#findAllUsersByMaxModificationDate}
     * </p>
     * 
     * {@inheritDoc}
     */
    @Override
    public List<User> findAllUsersByMaxModificationDate() throws StorageException {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        // For each login, keeps only the User rows whose userModified equals that login's latest.
        // For example, rows modified at t1 and t2 leave just the t2 row. Rows that tie on the
        // latest time are all returned.
        return executeQueryListResult("from User u where u.userModified in "
                + " (select max(u1.userModified) from User u1 where u1.userLogin = u.userLogin  group by u1.userLogin) ", queryParams);
    }

	@Override
	public void removeUsersByUserName(String userName) throws StorageException {
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("userName", userName);
		// Bulk delete of every User row with this login, across all presentations. JPA cascade
		// settings are not applied to bulk deletes.
		executeQueryUpdate("delete from User u where u.userLogin = :userName ", queryParams);
	}

	@Override
	public List<CustomerCharacteristic> findAllCustomerCharacteristicByUserName(String userName, String charasteristicsName) throws StorageException {
		Map<String, Object> queryParams = new HashMap<String, Object>();
		queryParams.put("userName", userName);
		// Appending % turns the name into a prefix match, so "color" matches "colorBlue". Any % or
		// _ inside the name also act as wildcards, and a null name becomes "null%".
		queryParams.put("charasteristicsName", charasteristicsName+"%");
		// The user ids come from every User row with this login, so characteristics of all those
		// rows are returned.
		return executeQueryListResult("from CustomerCharacteristic cc where cc.name like :charasteristicsName " +
		 						" and cc.userId  in " +
                				" (select distinct u1.userId from User u1 where u1.userLogin = :userName) ", queryParams);
	}
}
