/*
 * Persists users, their tracking keys and their customer characteristics, and answers the lookups
 * that tie them together. Create, update and remove for the three entity types forward to
 * JPABaseDAO, and the creates log the entity first. Finders build JPQL with named parameters and
 * run it through the inherited query helpers. Tracking keys and characteristics link to a user by
 * userId, which the finders read from the passed User. Users themselves are matched by id, login
 * or presentation id. Tracking key values can be lowered in bulk, and a second bulk statement
 * removes those that reach zero or below.
 */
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

@Component("JPAPersonalizationDAO")
@Scope("prototype")
public class JPAPersonalizationDAO extends JPABaseDAO implements PersonalizationDAO {

    private static Logger log = LoggerFactory.getLogger(JPAPersonalizationDAO.class);

    public JPAPersonalizationDAO(String storageId, EntityManagerFactory entityManagerFactory, String storageName) {
        super(storageId, entityManagerFactory, storageName);
    }

    public JPAPersonalizationDAO(String storageId, EntityManagerFactory entityManagerFactory, EntityManager entityManager, String storageName) {
        super(storageId, entityManagerFactory, entityManager, storageName);
    }

    /**
     * Logs through toString before persisting, so a null user throws NullPointerException here;
     * the base create's return value is passed back.
     */
    public User create(User user) throws StorageException {
        log.debug("Creating " + user.toString());
        return super.create(user);
    }

    public TrackingKey create(TrackingKey trackingKey) throws StorageException {
        log.debug("Creating " + trackingKey.toString());
        return super.create(trackingKey);
    }

    public void create(CustomerCharacteristic characteristic) throws StorageException {
        log.debug("Creating " + characteristic.toString());
        super.create(characteristic);
    }

    public User update(User user) throws StorageException {
        return super.update(user);
    }

    public void update(TrackingKey trackingKey) throws StorageException {
        super.update(trackingKey);
    }

    public void update(CustomerCharacteristic characteristic) throws StorageException {
        super.update(characteristic);
    }

    public void remove(User user) throws StorageException {
        super.remove(user);
    }

    public void remove(TrackingKey trackingKey) throws StorageException {
        super.remove(trackingKey);
    }

    public void remove(CustomerCharacteristic characteristic) throws StorageException {
        super.remove(characteristic);
    }

    /**
     * Looks a user up by id alone, with no presentation filter.
     */
    public User getUserById(int userId) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from User u where u.userId = :userId");
        
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("userId", userId);

        return executeQuerySingleResult(queryBuilder.toString(), queryParams);
    }

    /**
     * Lists every user row belonging to one presentation.
     */
    public List<User> findAllUsersByPresentationId(int presentationId) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from User u where u.presentationId = :presentationId");
        
        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("presentationId", presentationId);

        return executeQueryListResult(queryBuilder.toString(), queryParams);
    }

    /**
     * Reads a list instead of a single result and keeps the first row, so duplicate logins within
     * a presentation do not fail the call. Which duplicate comes first is not fixed, because the
     * query has no order by. No match returns null.
     */
    public User findUserByNameAndPresentationId(String userName, int presentationId) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from User u where u.userLogin = :userLogin");
        queryBuilder.append(" and u.presentationId = :presentationId");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("userLogin", userName);
        queryParams.put("presentationId", presentationId);

        List<User> foundUsers = executeQueryListResult(queryBuilder.toString(), queryParams);
        return foundUsers.isEmpty() ? null : foundUsers.get(0);
    }

    /**
     * Searches across all presentations. Unlike the other list finders it returns null rather than
     * an empty list when nothing matches, so callers must check for null.
     */
    public List<User> findUsersByName(String userName) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from User u where u.userLogin = :userLogin");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("userLogin", userName);

        List<User> foundUsers = executeQueryListResult(queryBuilder.toString(), queryParams);
        return foundUsers.isEmpty() ? null : foundUsers;
    }


    /**
     * Reads userId from the passed User, so a null user throws NullPointerException before any
     * query runs. The user and the key name together identify one row.
     */
    public TrackingKey findTrackingKeyByNameAndUser(String name, User user) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from TrackingKey tk");
        queryBuilder.append(" where tk.userId = :userId");
        queryBuilder.append(" and tk.name = :name");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("userId", user.getUserId());
        queryParams.put("name", name);

        return executeQuerySingleResult(queryBuilder.toString(), queryParams);
    }

    /**
     * Lists all tracking keys of the user, matched by the id read from the User.
     */
    public List<TrackingKey> findAllTrackingKeyByUser(User user) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from TrackingKey tk where tk.userId = :userId");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("userId", user.getUserId());

        return executeQueryListResult(queryBuilder.toString(), queryParams);
    }

    /**
     * Bulk update that lowers every tracking key of the user by decrement in one statement; the
     * logged count is of updated rows. A key at 3 with decrement 5 ends at -2, which
     * removeTrackingKeysWithZeroAndLowerValuesForUser then deletes.
     */
    public void decrementTrackingKeysForUser(int decrement, User user) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("update TrackingKey tk");
        queryBuilder.append(" set tk.value = tk.value - :decrement");
        queryBuilder.append(" where tk.userId = :userId");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("decrement", decrement);
        queryParams.put("userId", user.getUserId());

        int deletedEntities = executeQueryUpdate(queryBuilder.toString(), queryParams);
        log.debug("{} row(s) affected.", deletedEntities);
    }

    /**
     * Bulk delete of the user's keys whose value is zero or negative, logging how many rows were
     * removed.
     */
    public void removeTrackingKeysWithZeroAndLowerValuesForUser(User user) throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("delete from TrackingKey tk");
        queryBuilder.append(" where tk.userId = :userId");
        queryBuilder.append(" and tk.value <= 0");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("userId", user.getUserId());

        int deletedEntities = executeQueryUpdate(queryBuilder.toString(), queryParams);
        log.debug("{} row(s) affected.", deletedEntities);
    }

    // Customer characteristic  DB functions

    public CustomerCharacteristic findCustomerCharacteristicByNameAndUser(String name, User user) throws StorageException
     {
        // Looks up one characteristic by user and exact name, unlike the prefix match in
        // findAllCustomerCharacteristicByUserName.
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from CustomerCharacteristic cc");
        queryBuilder.append(" where cc.userId = :userId");
        queryBuilder.append(" and cc.name = :name");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("userId", user.getUserId());
        queryParams.put("name", name);

        return executeQuerySingleResult(queryBuilder.toString(), queryParams);
    }

    /**
     * Lists all characteristics of the user, whatever their names.
     */
    public List<CustomerCharacteristic> findAllCustomerCharacteristicByUser(User user)   throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from CustomerCharacteristic cc where cc.userId = :userId");

        Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("userId", user.getUserId());

        return executeQueryListResult(queryBuilder.toString(), queryParams);
    }

    /**
     * Keeps, for each login, the user rows whose userModified equals the latest value among rows
     * with that login. The correlated subquery limits u1 to u's login, so the group by yields a
     * single maximum. Rows for one login modified at t1 and later t2 give only the t2 row, and two
     * rows sharing the maximum both come back.
     */
    public List<User> findAllUsersByMaxModificationDate()  throws StorageException {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from User u where");
        queryBuilder.append(" u.userModified in ");
        queryBuilder.append(" (select max(u1.userModified) from User u1 where u1.userLogin = u.userLogin ");
        queryBuilder.append(" group by u1.userLogin) ");

        // No parameters are bound; an empty map is passed because the helper takes one.
        Map<String, Object> queryParams = new HashMap<String, Object>();

        return executeQueryListResult(queryBuilder.toString(), queryParams);
    }


   /**
    * Deletes every user row with this login in one bulk statement, across all presentation ids.
    */
   public void removeUsersByUserName(String userName) throws StorageException {
    StringBuilder queryBuilder = new StringBuilder();
    queryBuilder.append("delete from User u where");
    queryBuilder.append(" u.userLogin = :userName ");

    Map<String, Object> queryParams = new HashMap<String, Object>();

    queryParams.put("userName", userName);

    executeQueryUpdate(queryBuilder.toString(), queryParams);
   }

    /**
     * Returns characteristics whose name starts with charasteristicsName and whose userId belongs
     * to any user with this login, in any presentation.
     */
    public List<CustomerCharacteristic> findAllCustomerCharacteristicByUserName(	String userName , String charasteristicsName)  throws StorageException {

        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("from CustomerCharacteristic cc where cc.name like :charasteristicsName ");
        queryBuilder.append(" and cc.userId ");
        queryBuilder.append(" in ");
        queryBuilder.append(" (select distinct u1.userId from User u1 where u1.userLogin = :userName) ");

        Map<String, Object> queryParams = new HashMap<String, Object>();

        queryParams.put("userName", userName);
        // The appended % turns the value into a prefix pattern, so age matches both age and
        // ageGroup. Any % or _ inside the value also acts as a wildcard, and a null value becomes
        // the text null%.
        queryParams.put("charasteristicsName", charasteristicsName + "%");

        return executeQueryListResult(queryBuilder.toString(), queryParams);
    }

}
