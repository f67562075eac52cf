/*
 * Declares the accessors of a personalization user. These cover its id, its presentation, its
 * login and last modification date, and its lists of tracking keys and customer characteristics.
 */
package com.telmerex.storage.entities;

import com.telmerex.storage.CustomerCharacteristic;
import com.telmerex.storage.TrackingKey;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * A personalization user with its tracking keys and customer characteristics.
 */
public interface UserEntity extends Serializable {

    public int getUserId();

    public void setUserId(int userId);

    public int getPresentationId();

    public void setPresentationId(int presentationId);

    public String getUserLogin();

    public void setUserLogin(String userLogin);

    public Date getUserModified();

    public void setUserModified(Date userModified);

    /**
     * Each list is read and replaced as a whole. The interface has no method for adding or
     * removing a single key or characteristic.
     */
    public List<TrackingKey> getTrackingKeys();

    public void setTrackingKeys(List<TrackingKey> trackingKeys);

    public List<CustomerCharacteristic> getCustomerCharacteristics();

    public void setCustomerCharacteristics(List<CustomerCharacteristic> customerCharacteristics);
}
