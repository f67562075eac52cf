/*
 * Maps one named value of a user, keyed by user id and name together, with the user entity loaded
 * alongside. getPK, equals and hashCode all use only those two key fields, so the stored value
 * never affects identity. The size estimate counts the two strings but not the user.
 */
package com.telmerex.storage;

import com.telmerex.util.ObjectSize;

import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * A named characteristic of a user: the CUSTOMER_CHARACTERISTICS table, keyed by (user, name).
 */
@Entity
@Table(name = "CUSTOMER_CHARACTERISTICS")
public class CustomerCharacteristic extends BaseEntityImpl {

    private static final long serialVersionUID = 1L;

    private int userId;

    private String name;

    private String value;

    /**
     * Loaded eagerly through USER_ID. That column is written only through userId, because the join
     * is neither insertable nor updatable.
     */
    private User user;

    public CustomerCharacteristic() {
    }

    @Id
    @Column(name = "USER_ID")
    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Id
    @Column(name = "NAME")
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(name = "CHARACTERISTIC_VALUE")
    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * The user, read through USER_ID.
     */
    @ManyToOne(fetch = FetchType.EAGER)
    @JoinColumn(name = "USER_ID", insertable = false, updatable = false,
            foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    /**
     * The key: a copy holding only user id and name.
     */
    @Override
    @Transient
    public Object getPK() {
        // The returned key has a null value and no user, but it still equals this entity because
        // equals ignores both.
        CustomerCharacteristic key = new CustomerCharacteristic();
        key.setUserId(userId);
        key.setName(name);
        return key;
    }

    @Override
    @Transient
    public int getObjectSize() {
        // Counts name and value on a fixed base; the eagerly loaded user is not included.
        return 32 + ObjectSize.sizeofString(name) + ObjectSize.sizeofString(value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CustomerCharacteristic)) {
            return false;
        }
        CustomerCharacteristic that = (CustomerCharacteristic) o;
        // Objects.equals lets a null name match another null name instead of throwing.
        return userId == that.userId && Objects.equals(name, that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(userId, name);
    }

    @Override
    public String toString() {
        // Includes the value, which equals and hashCode ignore, so two equal characteristics can
        // print differently.
        return "CustomerCharacteristic{userId=" + userId + ", name='" + name + "', value='" + value + "'}";
    }
}
