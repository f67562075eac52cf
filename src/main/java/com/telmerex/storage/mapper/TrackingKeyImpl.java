package com.telmerex.storage.mapper;

import com.telmerex.personalization.TrackingKey;
import com.telmerex.user.User;

/**
 * How often a user met a tracking key (a keyword tracked on the pages and components the user visited).
 */
public class TrackingKeyImpl implements TrackingKey {

    private final User user;

    private final String name;

    private final int value;

    public TrackingKeyImpl(User user, String name, int value) {
        this.user = user;
        this.name = name;
        this.value = value;
    }
}
