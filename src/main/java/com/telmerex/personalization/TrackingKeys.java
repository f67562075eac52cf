package com.telmerex.personalization;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.TrackingKey;
import com.telmerex.storage.dao.PersonalizationDAO;
import com.telmerex.user.User;
import com.telmerex.web.Page;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tracking keys of a visitor: named counters that the content the visitor sees raises, kept in the
 * personalization storage of the visitor's presentation. Raised keys are stored by {@link #executeUpdate()}.
 */
public class TrackingKeys {

    private static final Logger LOG = LoggerFactory.getLogger(TrackingKeys.class);

    private final User user;

    private final Map<String, Integer> increments = new LinkedHashMap<>();

    public TrackingKeys(User user) {
        this.user = user;
    }

    public TrackingKeys(Page page) {
        this(page.getUser());
    }

    public void incrementKey(String name) {
        increments.merge(name, 1, Integer::sum);
    }

    /**
     * Raises the key for the component the visitor sees.
     */
    public void incrementKey(String name, String componentURI) {
        incrementKey(name);
    }

    /**
     * @return the stored value of the key with what was raised since, 0 for an unknown visitor or key
     */
    public int getKey(String name) {
        int value = increments.getOrDefault(name, 0);
        try {
            TrackingKey key = user == null ? null : getDAO().findTrackingKeyByNameAndUser(name, getStoredUser());
            return key == null ? value : key.getValue() + value;
        } catch (StorageException e) {
            LOG.error("Unable to read tracking key " + name + " of " + user, e);
            return value;
        }
    }

    /**
     * Stores the raised keys.
     */
    public void executeUpdate() {
        if (user == null || increments.isEmpty()) {
            return;
        }
        try {
            PersonalizationDAO dao = getDAO();
            com.telmerex.storage.User storedUser = getStoredUser();
            for (Map.Entry<String, Integer> increment : increments.entrySet()) {
                TrackingKey key = dao.findTrackingKeyByNameAndUser(increment.getKey(), storedUser);
                if (key == null) {
                    key = new TrackingKey();
                    key.setUser(storedUser);
                    key.setUserId(user.getId());
                    key.setName(increment.getKey());
                    key.setValue(increment.getValue());
                    dao.create(key);
                } else {
                    key.setValue(key.getValue() + increment.getValue());
                    dao.update(key);
                }
            }
            increments.clear();
        } catch (StorageException e) {
            LOG.error("Unable to store the tracking keys of " + user, e);
        }
    }

    private PersonalizationDAO getDAO() throws StorageException {
        return (PersonalizationDAO) StorageManagerFactory.getDAO(user.getPresentationId(), StorageTypeMapping.PERSONALIZATION);
    }

    private com.telmerex.storage.User getStoredUser() throws StorageException {
        return getDAO().getUserById(user.getId());
    }
}
