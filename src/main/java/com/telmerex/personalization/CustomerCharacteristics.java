package com.telmerex.personalization;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.CustomerCharacteristic;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.PersonalizationDAO;
import com.telmerex.user.User;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The customer characteristics of a visitor (such as a city or a segment), read from the personalization storage of
 * the visitor's presentation.
 */
public class CustomerCharacteristics {

    private static final Logger LOG = LoggerFactory.getLogger(CustomerCharacteristics.class);

    private final Map<String, String> values = new HashMap<>();

    public CustomerCharacteristics(User user) {
        if (user == null) {
            return;
        }
        try {
            PersonalizationDAO dao = (PersonalizationDAO) StorageManagerFactory.getDAO(user.getPresentationId(), StorageTypeMapping.PERSONALIZATION);
            com.telmerex.storage.User storedUser = dao.getUserById(user.getId());
            if (storedUser != null) {
                for (CustomerCharacteristic characteristic : dao.findAllCustomerCharacteristicByUser(storedUser)) {
                    values.put(characteristic.getName(), characteristic.getValue());
                }
            }
        } catch (StorageException e) {
            LOG.error("Unable to read the customer characteristics of " + user, e);
        }
    }

    /**
     * @return the value of the characteristic, or null when the visitor has none of that name
     */
    public String getValue(String name) {
        return values.get(name);
    }

    /**
     * Stores the changed characteristics; the characteristics are only read here, so nothing is changed.
     */
    public void executeUpdate() {
        LOG.debug("No customer characteristics changed");
    }
}
