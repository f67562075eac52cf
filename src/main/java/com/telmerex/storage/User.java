/*
 * Maps one row of USERS: a login and presentation id with a modification timestamp, plus two
 * one-to-many collections of tracking keys and customer characteristics. The id comes from
 * sequence SEQ_USERS when the row is first persisted. The child entities own both relationships
 * through their user property. A new child must therefore have its user set, not only be added to
 * the list, for the link to be stored. Cascade ALL carries persist, merge and remove from a user
 * to its children.
 */
package com.telmerex.storage;

import com.telmerex.storage.entities.UserEntity;
import com.telmerex.util.ObjectSize;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * Statistical User Entity.
 *
 *
 */
@Entity
@Table(name = "USERS")
public class User extends BaseEntityImpl implements UserEntity {
    // Data
    private int userId;
    private int presentationId;
    private String userLogin;
    /**
     * Set to the object's creation time, so the non-null MODIFIED column has a value even if the
     * setter is never called; loading a row overwrites it.
     */
    private Date userModified = new Date();
    /**
     * Both lists start empty, so a new user's getters return empty lists rather than null, unless
     * null is passed to a setter.
     */
    private List<TrackingKey> trackingKeys = new ArrayList<>();
    private List<CustomerCharacteristic> customerCharacteristics = new ArrayList<>();

    // Constructor

    public User() {
    }

    /**
     * userId stays 0 here; it is assigned from the sequence only when the entity is persisted.
     */
    public User(int presentationId, String userLogin) {
        this.presentationId = presentationId;
        this.userLogin = userLogin;
    }

    @Override
    @Id
    @Column(name = "ID", nullable = false)
    @SequenceGenerator(name = "SEQ_USERS", sequenceName = "SEQ_USERS")
    @GeneratedValue(generator = "SEQ_USERS")
    public int getUserId() {
        return userId;
    }

    @Override
    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    @Column(name = "PRESENTATION_ID")
    public int getPresentationId() {
        return presentationId;
    }

    @Override
    public void setPresentationId(int presentationId) {
        this.presentationId = presentationId;
    }

    @Override
    @Column(name = "LOGIN")
    public String getUserLogin() {
        return userLogin;
    }

    @Override
    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    @Override
    @Column(name = "MODIFIED", nullable = false)
    @Temporal(TemporalType.TIMESTAMP)
    public Date getUserModified() {
        return userModified;
    }

    @Override
    public void setUserModified(Date userModified) {
        this.userModified = userModified;
    }

    @Override
    @OneToMany(mappedBy = "user", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    public List<TrackingKey> getTrackingKeys() {
        return this.trackingKeys;
    }

    @Override
    public void setTrackingKeys(List<TrackingKey> trackingKeys) {
        this.trackingKeys = trackingKeys;
    }

    @Override
    @OneToMany(mappedBy = "user", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    public List<CustomerCharacteristic> getCustomerCharacteristics() {
        return this.customerCharacteristics;
    }

    @Override
    public void setCustomerCharacteristics(List<CustomerCharacteristic> customerCharacteristics) {
        this.customerCharacteristics = customerCharacteristics;
    }

    @Override
    @Transient
    public Object getPK() {
        return userId;
    }

    @Override
    public String toString() {
        // Includes both collections, so printing a loaded user reads its lazy lists and calls each
        // child's own toString.
        return String.format("User{userId=%d, presentationId=%d, userLogin='%s', userModified='%s', trackingKeys=%s, customerCharacteristics=%s'}", userId, presentationId,
                                    userLogin, userModified, trackingKeys, customerCharacteristics);
    }

    @Override
    @Transient
    public int getObjectSize() {
        // Unlike the fixed sizes of the other entities, this result depends on the login, through
        // ObjectSize.sizeofString added to the two constants.
        return 16 + ObjectSize.sizeofString(userLogin) + 28;
    }
}
