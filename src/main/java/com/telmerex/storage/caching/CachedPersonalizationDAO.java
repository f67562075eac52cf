/*
 * Wraps a PersonalizationDAO with three caches: users by id, and tracking keys and customer
 * characteristics by name plus owning user. Lookups by those keys read and fill a cache only when
 * isNotInTransaction() holds; all other queries pass straight through. Each write delegates first
 * and then invalidates the matching entry. Bulk tracking-key changes clear the whole tracking-key
 * cache instead. The private createKey overloads build the string key
 * "name:userId:presentationId", so reads and invalidations of the same object address the same
 * entry.
 */
package com.telmerex.storage.caching;

import com.telmerex.broker.StorageException;
import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.storage.CustomerCharacteristic;
import com.telmerex.storage.TrackingKey;
import com.telmerex.storage.User;
import com.telmerex.storage.dao.BaseDAO;
import com.telmerex.storage.dao.PersonalizationDAO;

import java.io.Serializable;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Caching-decorator for the {@link com.telmerex.storage.dao.PersonalizationDAO}.
 */
@Component("CachedPersonalizationDAO")
@Scope("prototype")
public class CachedPersonalizationDAO extends CachedBaseDAO implements PersonalizationDAO {

	private final PersonalizationDAO personalizationDAO;
	/**
	 * These three are not final but are assigned only in the constructor.
	 */
	private Cache userCache;
	private Cache trackingKeyCache;
	private Cache characteristicCache;

	public CachedPersonalizationDAO(BaseDAO wrappedDAO) {
		super(wrappedDAO);
		this.userCache = CacheFactory.getInstance().getCache("com.telmerex.user.User");
		this.trackingKeyCache = CacheFactory.getInstance().getCache("com.telmerex.personalization.TrackingKey");
		this.characteristicCache = CacheFactory.getInstance().getCache("com.telmerex.personalization.CustomerCharacteristic");
		this.personalizationDAO = (PersonalizationDAO) wrappedDAO;
	}

	@Override
	public User create(User user) throws StorageException {
		User createdUser = this.personalizationDAO.create(user);
		// The key is the returned user's int id, boxed to Integer, which is the same type
		// getUserById uses for its get and put.
		this.invalidate("com.telmerex.user.User", createdUser.getUserId());
		return createdUser;
	}

	@Override
	public TrackingKey create(TrackingKey trackingKey) throws StorageException {
		TrackingKey createdTracingkeys = this.personalizationDAO.create(trackingKey);
		// The key is built from the argument's name and user, not from the returned object.
		this.invalidate("com.telmerex.personalization.TrackingKey", createKey(trackingKey));
		return createdTracingkeys;
	}
	@Override
	public void create(CustomerCharacteristic telmerexUserCharacteristic)
			throws StorageException {
		this.personalizationDAO.create(telmerexUserCharacteristic);
		this.invalidate("com.telmerex.personalization.CustomerCharacteristic",
				createKey(telmerexUserCharacteristic));
	}

	@Override
	public User update(User user) throws StorageException {
		User updatedUser = this.personalizationDAO.update(user);
		this.invalidate("com.telmerex.user.User", user.getUserId());
		return updatedUser;
	}

	@Override
	public void update(TrackingKey trackingKey) throws StorageException {
                this.personalizationDAO.update(trackingKey);
		this.invalidate("com.telmerex.personalization.TrackingKey", createKey(trackingKey));
	}
	@Override
	public void update(CustomerCharacteristic characteristic) throws StorageException {
		this.personalizationDAO.update(characteristic);
		this.invalidate("com.telmerex.personalization.CustomerCharacteristic",
                                createKey(characteristic));
	}

	@Override
	public void remove(final User user) throws StorageException {
		this.personalizationDAO.remove(user);
		this.invalidate("com.telmerex.user.User", user.getUserId());
	}

	@Override
	public void remove(TrackingKey trackingKey) throws StorageException {
		this.personalizationDAO.remove(trackingKey);
		this.invalidate("com.telmerex.personalization.TrackingKey", createKey(trackingKey));
	}
	@Override
	public void remove(final CustomerCharacteristic telmerexUserCharacteristic)
			throws StorageException {
		this.personalizationDAO.remove(telmerexUserCharacteristic);
		this.invalidate("com.telmerex.personalization.CustomerCharacteristic",
				createKey(telmerexUserCharacteristic));
	}

	@Override
	public User getUserById(int userId) throws StorageException {
		if (isNotInTransaction()) {
			// User entries are keyed by the boxed id alone, unlike the string keys used for
			// tracking keys and characteristics.
			User user = (User) this.userCache.get(Integer.valueOf(userId));
			// A null user is not cached, so unknown ids reach the wrapped DAO on every call.
			if (user == null) {
				user = this.personalizationDAO.getUserById(userId);
				if (user != null) {
					this.userCache.put(Integer.valueOf(userId), user);
				}
			}
			return user;
		}
		return this.personalizationDAO.getUserById(userId);
	}

	@Override
	public List<User> findAllUsersByPresentationId(int presentationId) throws StorageException {
		return this.personalizationDAO.findAllUsersByPresentationId(presentationId);
	}

	@Override
	public User findUserByNameAndPresentationId(String username, int presentationId) throws StorageException {
		return this.personalizationDAO.findUserByNameAndPresentationId(username, presentationId);
	}

	@Override
	public List<User> findUsersByName(String username) {
		return this.personalizationDAO.findUsersByName(username);
	}

	@Override
	public TrackingKey findTrackingKeyByNameAndUser(final String name, final User user) throws StorageException {
		if (isNotInTransaction()) {
			// The key has the form "name:userId:presentationId". For example, name "visits" for
			// user 7 in presentation 2 gives "visits:7:2".
			Serializable key = createKey(name, user);
			TrackingKey trackingKey = (TrackingKey) this.trackingKeyCache.get(key);
			if (trackingKey == null) {
				trackingKey = this.personalizationDAO.findTrackingKeyByNameAndUser(name, user);
				if (trackingKey != null) {
					this.trackingKeyCache.put(key, trackingKey);
				}
			}
			return trackingKey;
		}
		return this.personalizationDAO.findTrackingKeyByNameAndUser(name, user);
	}

	@Override
	public List<TrackingKey> findAllTrackingKeyByUser(final User user)
			throws StorageException {
		return this.personalizationDAO.findAllTrackingKeyByUser(user);
	}

	@Override
	public void decrementTrackingKeysForUser(final int decrement, final User user) throws StorageException {
		this.personalizationDAO.decrementTrackingKeysForUser(decrement, user);
		if (isNotInTransaction()) {
			// The decrement may touch any number of this user's keys, so outside a transaction the
			// whole tracking-key cache is flushed rather than single entries. Inside a transaction
			// the string "flush" is passed to invalidate as the key instead.
			this.trackingKeyCache.flush();
		} else {
			this.invalidate("com.telmerex.personalization.TrackingKey", "flush");
		}
	}

	@Override
	public void removeTrackingKeysWithZeroAndLowerValuesForUser(final User user)
			throws StorageException {
		this.personalizationDAO.removeTrackingKeysWithZeroAndLowerValuesForUser(user);
		if (isNotInTransaction()) {
			// Uses the same flush-or-invalidate choice as decrementTrackingKeysForUser, because
			// the removed keys are not known one by one here.
			this.trackingKeyCache.flush();
		} else {
			this.invalidate("com.telmerex.personalization.TrackingKey", "flush");
		}
	}
	@Override
	public CustomerCharacteristic findCustomerCharacteristicByNameAndUser(
			final String name, final User user) throws StorageException {
		if (isNotInTransaction()) {
			// Uses the same key format as tracking keys but a separate cache, so a tracking key
			// and a characteristic with the same name and user do not collide.
			Serializable key = createKey(name, user);
			CustomerCharacteristic telmerexUserCharacteristic = (CustomerCharacteristic) this.characteristicCache
					.get(key);
			if (telmerexUserCharacteristic == null) {
				telmerexUserCharacteristic = this.personalizationDAO
						.findCustomerCharacteristicByNameAndUser(name, user);
				if (telmerexUserCharacteristic != null) {
					this.characteristicCache.put(key,telmerexUserCharacteristic);
				}
			}
			return telmerexUserCharacteristic;
		}
		return this.personalizationDAO.findCustomerCharacteristicByNameAndUser(
				name, user);
	}

	@Override
	public List<CustomerCharacteristic> findAllCustomerCharacteristicByUser(
			final User user) throws StorageException {
		return this.personalizationDAO.findAllCustomerCharacteristicByUser(user);
	}

	private static Serializable createKey(final User user)
	{
		// String concatenation turns the two ints into text such as "7:2". A null user fails here
		// with NullPointerException.
		return user.getUserId() + ":" + user.getPresentationId();
	}

	private static Serializable createKey(final String name, final User user)
	{
		// A null name is concatenated as the text "null".
		return name+ ":" + createKey(user);
	}

	private static Serializable createKey(final TrackingKey trackingKey) {
		return createKey(trackingKey.getName(), trackingKey.getUser());
	}
	private static Serializable createKey(
			final CustomerCharacteristic telmerexUserCharacteristic) {
		return createKey(telmerexUserCharacteristic.getName(),
				telmerexUserCharacteristic.getUser());
	}
	@Override
	public List<User> findAllUsersByMaxModificationDate() throws StorageException {
		return this.personalizationDAO.findAllUsersByMaxModificationDate();
	}
	@Override
	public void removeUsersByUserName(String username) throws StorageException {
		// The users are read before the delete because afterwards the name no longer finds them,
		// and their ids would be unknown for invalidation.
		List<User> users = this.personalizationDAO.findUsersByName(username);
		this.personalizationDAO.removeUsersByUserName(username);
		// A null list means nothing is invalidated, though the delete has already run.
		if (users != null) {
			for (User user : users) {
				this.invalidate("com.telmerex.user.User", user.getUserId());
			}
		}
	}
	@Override
	public List<CustomerCharacteristic> findAllCustomerCharacteristicByUserName(
			String username, String characteristicName) throws StorageException {
	return this.personalizationDAO.findAllCustomerCharacteristicByUserName(username, characteristicName);
	}
}
