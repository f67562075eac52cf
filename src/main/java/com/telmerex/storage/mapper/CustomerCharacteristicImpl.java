/*
 * Holds a user, a characteristic name and its value in final fields, fixed by the constructor so
 * an instance never changes once created.
 */
package com.telmerex.storage.mapper;

import com.telmerex.personalization.CustomerCharacteristic;
import com.telmerex.user.User;

/**
 * A characteristic (name and value) recorded for a user.
 */
public class CustomerCharacteristicImpl implements CustomerCharacteristic {

    private final User user;

    private final String name;

    private final String value;

    /**
     * Stores the arguments as given, with no null or empty check.
     */
    public CustomerCharacteristicImpl(User user, String name, String value) {
        this.user = user;
        this.name = name;
        this.value = value;
    }
}
